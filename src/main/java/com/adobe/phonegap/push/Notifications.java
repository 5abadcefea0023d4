/*
 * Holds notification constants, a group key and integer codes one through nine, plus a helper that
 * returns random ids.
 */
package com.adobe.phonegap.push;

import java.util.Random;

public class Notifications {
    public static final String TORN = "Torn";

    public static final String TORN_GROUP_KEY = "torn_group";
    public static final int MESSAGE = 1;
    public static final int EVENT = 2;
    public static final int ENERGY = 3;
    public static final int NERVE = 4;
    public static final int DRUG = 5;
    public static final int BOOSTER = 6;
    public static final int EDUCATION = 7;
    public static final int TRAVEL = 8;
    public static final int CHAIN = 9;

    public int getRandomId(){
        // Ids fall in 0 to 999999, and separate calls can return the same id.
        return new Random().nextInt(1000000);
    };
}
