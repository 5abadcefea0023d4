/*
 * Holds an immutable snapshot of a user's stat values. Nine int fields are set once by the single
 * constructor and read back through plain getters, with no computation or validation. Because
 * every parameter is an int, passing arguments in the wrong position compiles without error. For
 * example, putting max_energy in energy's slot just stores each number in the other's field.
 */
package com.lanvaria.tornv2301860.models;

public class UserStatsModel {

    private final int energy;
    private final int nerve;
    private final int max_energy;
    private final int max_nerve;
    /**
     * The stamp, time and server_timestamp fields are stored as plain int values. The class does
     * no conversion, so any comparison with the current time happens in callers.
     */
    private final int education_stamp;
    private final int travel_stamp;
    private final int drug_time;
    private final int booster;
    private final int server_timestamp;

    /**
     * Keep the argument order energy, nerve, max_energy, max_nerve, education_stamp, travel_stamp,
     * drug_time, booster, server_timestamp. All are int, so the compiler cannot catch a swap.
     */
    public UserStatsModel(int energy,
                          int nerve,
                          int max_energy,
                          int max_nerve,
                          int education_stamp,
                          int travel_stamp,
                          int drug_time,
                          int booster,
                          int server_timestamp) {

        this.energy = energy;
        this.nerve = nerve;
        this.max_energy = max_energy;
        this.max_nerve = max_nerve;
        this.education_stamp = education_stamp;
        this.travel_stamp = travel_stamp;
        this.drug_time = drug_time;
        this.booster = booster;
        this.server_timestamp = server_timestamp;
    }

    public int getEnergy() { return energy; }

    public int getNerve() { return nerve; }

    public int getMaxEnergy() { return max_energy; }

    public int getMaxNerve() { return max_nerve; }

    public int getEducationStamp() { return education_stamp; }

    public int getTravelStamp() {
        return travel_stamp;
    }

    public int getDrugTime() { return drug_time; }

    public int getBooster() { return booster; }

    public int getServerTimestamp() {
        return server_timestamp;
    }

}
