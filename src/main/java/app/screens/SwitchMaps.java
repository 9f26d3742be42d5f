/*
 * Holds three int tables that turn enum ordinals into small case numbers: the index is a
 * constant's ordinal, the value its case number starting at 1, and a slot never set stays 0. The
 * static initializer fills all three once when the class loads. Each store sits in its own try, so
 * a NoSuchFieldError while looking up one constant leaves only that slot at 0 instead of failing
 * the whole class.
 */
package app.screens;

import at.solmerel.bytebeasts.model.PlayerData;

/** Ordinal lookup tables for the enum switches of {@link HomeScreen}. */
public final class SwitchMaps {
    /**
     * Filled through literal ordinals 0 to 6, so Section needs at least seven constants; ordinal
     * 4, for example, maps to case 2.
     */
    public static final int[] $SwitchMap$app$screens$HomeScreen$Section = new int[HomeScreen.Section.values().length];
    public static final int[] $SwitchMap$at$solmerel$bytebeasts$model$PlayerData$CareAction;
    public static final int[] $SwitchMap$app$screens$HomeScreen$Status;

    static {
        try {
            $SwitchMap$app$screens$HomeScreen$Section[0] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $SwitchMap$app$screens$HomeScreen$Section[4] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $SwitchMap$app$screens$HomeScreen$Section[5] = 3;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $SwitchMap$app$screens$HomeScreen$Section[2] = 4;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $SwitchMap$app$screens$HomeScreen$Section[3] = 5;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $SwitchMap$app$screens$HomeScreen$Section[1] = 6;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $SwitchMap$app$screens$HomeScreen$Section[6] = 7;
        } catch (NoSuchFieldError ignored) {
        }

        // Indexed by each constant's own ordinal(), so the order of CareAction's constants does
        // not matter: FEED maps to 1, REST to 2, PET to 3 and PLAY to 4, and any other action
        // keeps 0.
        $SwitchMap$at$solmerel$bytebeasts$model$PlayerData$CareAction = new int[PlayerData.CareAction.values().length];
        try {
            $SwitchMap$at$solmerel$bytebeasts$model$PlayerData$CareAction[PlayerData.CareAction.FEED.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $SwitchMap$at$solmerel$bytebeasts$model$PlayerData$CareAction[PlayerData.CareAction.REST.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $SwitchMap$at$solmerel$bytebeasts$model$PlayerData$CareAction[PlayerData.CareAction.PET.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $SwitchMap$at$solmerel$bytebeasts$model$PlayerData$CareAction[PlayerData.CareAction.PLAY.ordinal()] = 4;
        } catch (NoSuchFieldError ignored) {
        }

        // Ordinal 0 maps to case 4 and ordinals 1 to 3 map to cases 1 to 3, so Status needs at
        // least four constants.
        $SwitchMap$app$screens$HomeScreen$Status = new int[HomeScreen.Status.values().length];
        try {
            $SwitchMap$app$screens$HomeScreen$Status[1] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $SwitchMap$app$screens$HomeScreen$Status[2] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $SwitchMap$app$screens$HomeScreen$Status[3] = 3;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $SwitchMap$app$screens$HomeScreen$Status[0] = 4;
        } catch (NoSuchFieldError ignored) {
        }
    }
}
