/*
 * Builds strings of the requested length by picking characters at random, with repeats, from the
 * ten digits or from a dictionary the caller supplies.
 */
package com.quavinia.base.util;

import java.util.Random;

/**
 * 返回随机字符串
 *
 */
public class RandomStrings {

    public static String randomDigits(int length) {
        StringBuilder sb = new StringBuilder();
        Random random = new Random();

        for (int i = 0; i < length; i++) {
            int randNum = random.nextInt("0123456789".length());
            sb.append("0123456789".charAt(randNum));
        }
        return sb.toString();
    }

    public static String randomString(int length, String dictionary) {
        StringBuilder sb = new StringBuilder();
        Random random = new Random();

        for (int i = 0; i < length; i++) {
            // With a positive length, an empty dictionary makes nextInt throw. A zero or negative
            // length returns an empty string.
            int randNum = random.nextInt(dictionary.length());
            sb.append(dictionary.charAt(randNum));
        }
        return sb.toString();
    }
}
