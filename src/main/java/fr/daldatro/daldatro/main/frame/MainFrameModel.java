/*
 * Formats values for the main screen: a timestamp string becomes a shorter date-and-time text, and
 * a latitude and longitude become one street-address line through the platform Geocoder. Both
 * methods are stateless and pass their checked exceptions to the caller.
 */
package fr.daldatro.daldatro.main.frame;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MainFrameModel {


    /*Convert the date format from yyyy-MM-dd'T'HH:mm:ssZ or "unkown" to yyyy-MM-dd HH:mm or "unknown"*/
    String changeDateFormat(String date) throws ParseException {
        String dateString;
        // matches compares the whole string, so only text exactly equal to "unkown" maps to
        // "unknown"; any other text goes to the parser and must fit the input pattern or a
        // ParseException is thrown.
        if (date.matches("unkown")){
            dateString = "unknown";
        }else {
            Date startDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(date);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            dateString = sdf.format(startDate);
        }
        return dateString;
    }

    /*get the address from the coordinates*/
    String coordinateToAddress(Double mLatitudeDouble, Double mLongitudeDouble, Context context) throws IOException {
        String address = "";
        Geocoder geocoder = new Geocoder(context, Locale.getDefault());
        List<Address> addresses = geocoder.getFromLocation(mLatitudeDouble, mLongitudeDouble, 1); // Here 1 represent max
        // location result to returned
        if (addresses.size() != 0) {
            address = addresses.get(0).getAddressLine(0);
            System.out.println("addresses1" + addresses.get(0).getAddressLine(0));
        }
        return address;
    }
}
