package com.api.BetStrat.util;

public class Utils {

    /**
     * "1" for a home win, "X" for a draw and "2" for an away win, from a result such as "2-1".
     */
    public static String convertFTResultTo1x2(String ftResult) {
        int[] goals = goals(ftResult);
        return goals[0] > goals[1] ? "1" : goals[0] == goals[1] ? "X" : "2";
    }

    public static String convertFTResultToTotalGoals(String ftResult) {
        int[] goals = goals(ftResult);
        return String.valueOf(goals[0] + goals[1]);
    }

    /**
     * The home and away goals of a result such as "2-1".
     */
    public static int[] goals(String ftResult) {
        String[] parts = ftResult.split("-");
        return new int[]{Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim())};
    }
}
