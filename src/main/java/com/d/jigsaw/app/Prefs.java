package com.d.jigsaw.app;

import android.content.Context;
import android.content.SharedPreferences;

/** The app's settings and progress, kept in SharedPreferences. */
public class Prefs {
    /** Solved puzzles under Auto that raise Auto by one level. */
    private static final int SOLVED_PER_LEVEL = 2;

    private final SharedPreferences prefs;

    public Prefs(Context context) {
        prefs = context.getSharedPreferences("jigsaw", Context.MODE_PRIVATE);
    }

    public Difficulty getDifficulty() {
        // Defaults to Auto; a stored name that is not in Difficulty makes valueOf throw.
        return Difficulty.valueOf(prefs.getString("difficulty", Difficulty.Auto.name()));
    }

    public void setDifficulty(Difficulty difficulty) {
        prefs.edit().putString("difficulty", difficulty.name()).apply();
    }

    /** Level1 at first, one level up for every SOLVED_PER_LEVEL solved, at most Level7. */
    public Difficulty getAutoDifficulty() {
        Difficulty[] levels = Difficulty.values();
        // 0 solved gives index 1, Level1; 4 give Level3; 100 give 51, capped at Level7.
        return levels[Math.min(1 + getSolvedCount() / SOLVED_PER_LEVEL, levels.length - 1)];
    }

    public int getSolvedCount() {
        return prefs.getInt("solvedCount", 0);
    }

    public void setSolvedCount(int solvedCount) {
        prefs.edit().putInt("solvedCount", solvedCount).apply();
    }

    public boolean getAdsConsentGiven() {
        return prefs.getBoolean("adsConsentGiven", false);
    }

    public void setAdsConsentGiven(boolean given) {
        prefs.edit().putBoolean("adsConsentGiven", given).apply();
    }

    /** The first picture starts unlocked, every other one locked. */
    public boolean isImageLocked(int index) {
        // Keys are "locked0", "locked1" and so on, one per picture index.
        return prefs.getBoolean("locked" + index, index > 0);
    }

    public void setImageLocked(int index, boolean locked) {
        prefs.edit().putBoolean("locked" + index, locked).apply();
    }

    public void setImageSolved(int index, boolean solved) {
        prefs.edit().putBoolean("solved" + index, solved).apply();
    }

    public boolean areAllImagesSolved(int total) {
        for (int i = 0; i < total; i++) {
            // A picture never marked counts as unsolved; a total of 0 gives true.
            if (!prefs.getBoolean("solved" + i, false)) return false;
        }
        return true;
    }
}
