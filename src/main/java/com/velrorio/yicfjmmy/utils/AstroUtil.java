package com.velrorio.yicfjmmy.utils;

import com.velrorio.yicfjmmy.R;
import com.velrorio.yicfjmmy.manager.AppManager;

public class AstroUtil {

    public static String getAstro(int month, int day) {
        String[] astros = AppManager.getContext().getResources().getStringArray(R.array.astro);
        int[] cutoffDays = new int[] { 20, 19, 21, 20, 21, 22, 23, 23, 23, 24, 23, 22 };
        // Month is 1..12; e.g. March day 21 meets cutoff 21, returning astros[3]; late December
        // reads astros[12].
        if (day < cutoffDays[month - 1]) {
            return astros[month - 1];
        } else {
            return astros[month];
        }
    }

}
