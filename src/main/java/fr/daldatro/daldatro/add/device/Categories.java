/*
 * Sorts a device name into a category code by its prefix, tested in a fixed order: "1", "2", "4",
 * then "5", or "-1" if nothing matches. Tests are case-sensitive; "Samsung Galaxy" gives "1",
 * "DALDATRO-01" gives "4", and "galaxy" gives "-1".
 */
package fr.daldatro.daldatro.add.device;

public class Categories {
    /**
     * Each entry is a prefix; a name matching lists 1 and 2 both gets "1", because list 1 is
     * tested first.
     */
    String[] cat1_list = {"Kontakt", "Gear S3", "samsung.", "Samsung"};
    String[] cat2_list = {"KeyMission 360_", "D3400_", "Chipolo-", "Polar Loop ", "ZeCircle #", "Flower power ", "RECAM"};

    private Boolean is_category_1(String data) {
        for (String cat : cat1_list) {
            if (data.startsWith(cat)) {
                return true;
            }
        }
        return false;
    }

    private Boolean is_category_2(String data) {
        for (String cat : cat2_list) {
            if (data.startsWith(cat)) {
                return true;
            }
        }
        return false;
    }

    private Boolean is_category_4(String data) {
        if (data.startsWith("DALDATRO")) {
            return true;
        }
        else {
            return false;
        }
    }

    private Boolean is_category_5(String data) {
        if (data.startsWith("#CL#")) {
            return true;
        }
        else {
            return false;
        }
    }



    /**
     * The first matching test wins; codes are returned as strings, with "-1" as the no-match
     * value.
     */
    public String getCategory(String data) {
        if (is_category_1(data)) {
            return "1";
        }
        else if (is_category_2(data)) {
            return "2";
        }
        else if (is_category_4(data)) {
            return "4";
        }
        else if (is_category_5(data)) {
            return "5";
        }
        else {
            return "-1";
        }
    }
}
