/*
 * Static lookup of station names by index in R.array.station_names; the class cannot be
 * instantiated.
 */
package id.pritafen.dianpieseshaoffline;

import android.content.Context;

/**
 * The app's stations, named in R.array.station_names.
 */
public final class StationInfo {

    private StationInfo() {
    }

    /**
     * The station a screen starts on: the first of R.array.station_names.
     */
    public static int getDefaultIndex(Context context) {
        // context is not used; the result is always 0.
        return 0;
    }

    public static String getName(Context context, int index) {
        // An index outside the array throws ArrayIndexOutOfBoundsException.
        return context.getResources().getStringArray(R.array.station_names)[index];
    }
}
