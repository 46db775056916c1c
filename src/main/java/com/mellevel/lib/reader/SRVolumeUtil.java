/*
 * Converts size text with an optional K, M or G suffix, in any case, to K units using powers of
 * 1000.
 */
package com.mellevel.lib.reader;

public class SRVolumeUtil {
    public static double convert2K(String volumn) {
        float volume = 0;
        if(volumn.toUpperCase().endsWith("M")) {
            // "1.5M" gives 1500.0 and "2G" gives 2000000.0. The value passes through a float, so
            // only about 7 significant digits survive.
            volume = 1000 * Float.parseFloat(volumn.substring(0, volumn.length()-1));
        }else if(volumn.toUpperCase().endsWith("K")) {
            volume = Float.parseFloat(volumn.substring(0, volumn.length()-1));
        } else if(volumn.toUpperCase().endsWith("G")){
            volume = 1000 * 1000 * Float.parseFloat(volumn.substring(0, volumn.length()-1));
        }else {
            // Text with no suffix must be a plain integer; "12.5" throws NumberFormatException.
            volume = Integer.parseInt(volumn);
        }
        return volume;
    }
}
