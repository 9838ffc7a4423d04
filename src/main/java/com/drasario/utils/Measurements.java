package com.drasario.utils;

import android.util.Log;

import com.drasario.WapoApplication;

import java.util.Locale;

/**
 * Methods for converting between imperial and metric measurements. Should only be used for weight and height.
 */
public class Measurements {

    /**
     * Returns the number of feet from a number of centimetres, rounds down to whole number
     * @param heightCm The number of centimetres to process
     * @return The number of feet
     */
    public static double MetricHeightToFeet(double heightCm) {
        // 1 foot = 12 inches = 30.48 cm
        double heightFeet = -1;
        // E.g. 180 cm / 30.48 = 5.905, floored to 5 feet.
        double heightFeetD = heightCm / 30.48;
        try {
            heightFeet = Math.floor(heightFeetD);
        }
        catch (Exception ex) {
            Log.e(WapoApplication.getTag(), "Error converting cm to inches");
        }

        return heightFeet;
    }

    /**
     * Returns the number of inches leftover after feet have been removed. Rounds to nearest integer.
     * Will only return 0 - 11 inches.
     * @param heightCm The number of centimetres to process
     * @return The number of inches leftover after feet have been removed
     */
    public static double MetricHeightToInchesRemaining(double heightCm) {
        // 1 foot = 12 inches = 30.48 cm

        // Assign a variable for feet so it can be used in the equation so the equation only needs to be run once.
        double heightFeet = MetricHeightToFeet(heightCm);

        // E.g. 180 cm is 70.87 inches in total. Minus 60 for 5 feet leaves 10.87, rounded to 11.
        double heightInchesOfTotal = (heightCm / 30.48) * 12;
        // Take away to get only inches left
        double heightInchesRemaining = heightInchesOfTotal - (heightFeet * 12);

        try {
            heightInchesRemaining = Math.round(heightInchesRemaining);
        }
        catch (Exception ex) {
            Log.e(WapoApplication.getTag(), "Error converting cm to inches");
        }

        // If inches were 11.6, the round function would make it 12, which is incorrect.
        // Need to then say if 12, make 11, for an accurate height in feet and inches.
        if (heightInchesRemaining == 12) {
            // E.g. 182 cm leaves 11.65 inches, which would otherwise show as 5 ft 12 in.
            heightInchesRemaining = 11;
        }

        return heightInchesRemaining;
    }

    /**
     * Return a height in centimetres rounded to the nearest hundredth
     * @param heightFeet The whole feet measurement
     * @param heightInchesRemaining The inches measurement
     * @return A rounded centimetre height
     */
    public static double ImperialHeightToMetric(double heightFeet, double heightInchesRemaining) {
        // 1 foot = 12 inches = 30.48 cm
        // Turn feet into inches and add the remaining inches to it to get the total inches
        double heightInches = (heightFeet * 12) + heightInchesRemaining;
        // Turn inches into centimetres
        double heightCm = heightInches * 2.54;
        // Round to two decimal places, using a locale with a dot as the decimal separator so it parses back
        String heightCmS = String.format(Locale.US, "%.2f", heightCm);
        // E.g. 5 ft 11 in is 71 × 2.54 = 180.34 cm.
        double heightCmD = Double.valueOf(heightCmS);
        return heightCmD;
    }

    /**
     * Returns the number of stones that a number of kilograms makes equal to, rounds down to whole number
     * @param weightKg The number of kilograms to process
     * @return The number of stones
     */
    public static double MetricWeightToStones(double weightKg) {
        // 1 stone = 14 pounds
        // 14 pounds = 6.3503 kg
        double stones = -1;
        // Turn into stones
        double poundsD = (weightKg * 2.20462) / 14;
        // E.g. 70 kg × 2.20462 = 154.32 lb, / 14 = 11.02, floored to 11 stone.
        try {
            stones = Math.floor(poundsD);
        }
        catch (Exception ex) {
            Log.e(WapoApplication.getTag(), "Error converting kg to stones");
        }
        return stones;
    }

    /**
     * Returns the number of pounds from a number of kilograms, rounds to nearest integer
     * @param weightKg The number of kilograms to process
     * @return The number of pounds
     */
    public static double MetricWeightToPounds(double weightKg) {
        // Kg to pounds
        // 2.20462 pounds = 1 KG
        double pounds = -1;
        double poundsD = weightKg * 2.20462;
        try {
            // Math.round returns a long here, widened back to double.
            pounds = Math.round(poundsD);
        }
        catch (Exception ex) {
            Log.e(WapoApplication.getTag(), "Error converting kg to pounds");
        }
        return pounds;
    }

    /**
     * Returns the number of pounds from a number of kilograms after stones have been removed,
     * rounds to nearest integer
     * @param weightKg The number of kilograms to process
     * @return The number of pounds
     */
    public static double MetricWeightToPoundsRemaining(double weightKg) {
        // Kg to pounds
        // 2.20462 pounds = 1 KG
        double pounds = -1;
        double poundsD = weightKg * 2.20462;
        try {
            // Uses the same floored stones. E.g. 70 kg leaves 154.32 - 154 = 0.32, rounded to 0
            // lb.
            pounds = Math.round(poundsD - (MetricWeightToStones(weightKg) * 14));
        }
        catch (Exception ex) {
            Log.e(WapoApplication.getTag(), "Error converting kg to pounds remaining");
        }
        return pounds;
    }

    /**
     * For converting from stones and pounds remaining to KG
     * @param totalStones The weight in whole stones
     * @param totalPoundsRemaining The weight in whole pounds and fractions of pounds
     * @return Weight in Kilograms
     */
    public static double ImperialWeightToMetric(double totalStones, double totalPoundsRemaining) {
        // 14 Pounds = 1 Stone
        // 1 Pound = 0.45359237 KG
        Double weight = (totalStones * 14) + totalPoundsRemaining; // weight in pounds
        // Uses 0.45359237 rather than the reciprocal of 2.20462, so a round trip through stones
        // and pounds can differ slightly. E.g. 11 st 0 lb = 154 lb = 69.85 kg.
        Double weightKG = weight * 0.45359237; // convert pounds to KG
        return weightKG;
    }

    /**
     * For turning pounds into kilograms
     * @param totalPounds The weight in pounds
     * @return The weight in kilograms
     */
    public static double ImperialUsaWeightToMetric(double totalPounds) {
        // 1 pound = 0.45359237 kilograms
        Double weightKg = totalPounds * 0.45359237;
        return weightKg;
    }
}
