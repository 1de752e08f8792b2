/*
 * Maps a device name to a category code string by case-sensitive prefix matching. getCategory
 * tries groups 1, 2, 4 and 5 in that order and returns the first hit, or "-1" when none matches;
 * "3" is never returned.
 */
package com.daldatro.daldatro.add.device;

public class Categories {

    String[] cat1_list = {"Kontakt", "Gear S3", "samsung.", "Samsung"};
    String[] cat2_list = {"KeyMission 360_", "D3400_", "Chipolo-", "Polar Loop ", "ZeCircle #", "Flower power ", "RECAM"};

    /**
     * For example, "Chipolo-1234" matches no list-1 prefix, then matches "Chipolo-" in list 2,
     * giving "2". A null name throws in startsWith.
     */
    public String getCategory(String deviceName){

        if(is_category_1(deviceName)){
            return "1";
        }else if(is_category_2(deviceName)){
            return "2";
        }
        else if(is_category_4(deviceName) ){
            return "4";
        }
        else if(is_category_5(deviceName) ){
            return "5";
        }

        else{
            return "-1";
        }

    }

    private Boolean is_category_1(String deviceName){

        for(String cat1_device : cat1_list){
            if( deviceName.startsWith(cat1_device) )
                return true;
        }
        return false;
    }

    private Boolean is_category_2(String deviceName){

        for(String cat2_device : cat2_list){
            if( deviceName.startsWith(cat2_device) )
                return true;
        }
        return false;
    }

    private Boolean is_category_4(String deviceName){

        if( deviceName.startsWith("DALDATRO") )
            return true;

        return false;
    }

    private Boolean is_category_5(String deviceName){

        if( deviceName.startsWith("#CL#") )
            return true;

        return false;
    }

}
