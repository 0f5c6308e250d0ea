/*
 * Generates random strings and integers. randomPassword draws any printable ASCII character except
 * space. getPsw draws from a fixed 81-character set and redraws until the result meets a class
 * rule. randInt returns a number in an inclusive range.
 */
package com.seltelio.syervpnv2;

import java.security.SecureRandom;
import java.util.Random;

public class PasswordUtils {
    private static final int MIN_NUMBER = 33; // Start from '!'
    private static final int MAX_NUMBER = 126; // Up to '~'

    /**
     * This gives 94 values, so nextInt(BOUND) + 33 spans '!' (33) to '~' (126).
     */
    private static final int BOUND = MAX_NUMBER-MIN_NUMBER+1;

    public static String randomPassword(int length) {
        StringBuilder builder = new StringBuilder();

        Random random = new SecureRandom();
        for (int i = 0; i < length; i++) {
            // Generate a random number within the printable ASCII range
            int asciiValue = random.nextInt(BOUND) + MIN_NUMBER;
            builder.append((char) asciiValue);
        }

        return builder.toString();
    }

    /**
     * A new Random is made on each call. If max is below min, the bound is not positive and
     * nextInt throws IllegalArgumentException. For min 1 and max 6 the bound is 6, giving 1 to 6.
     */
    public static int randInt(int min, int max) {
        Random rand = new Random();

        // nextInt is normally exclusive of the top value,
        // so add 1 to make it inclusive
        return rand.nextInt((max - min) + 1) + min;
    }

     public static  String getPsw(int length){

        boolean flag = false;
        String tempPsw = "";
        String data = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ~!@#$%^&*()_+.,|<>?";
        SecureRandom random = new SecureRandom();

        while(!flag){
            tempPsw = "";
            int digitCount = 0;
            int lowerCount = 0;
            int upperCount = 0;
            int symbolCount = 0;
            for(int i = 0; i < length; i++){
                // Index ranges in data are 0-9 digits, 10-35 lowercase, 36-61 uppercase and 62-80
                // symbols; the counts below follow those ranges.
                int index = random.nextInt(data.length());
                tempPsw += data.charAt(index);

                if(index>=0&&index<=9){//数字
                    digitCount += 1;
                }
                if(10<=index&&index<=35){//小写字母
                    lowerCount += 1;
                }
                if(36<=index&&index<=61){//大写字母
                    upperCount += 1;
                }
                if(62<=index&&index<data.length()){//特殊符号
                    symbolCount += 1;
                }
            }
            //出现4种情况可以赋值true到flag
            if((digitCount*lowerCount*upperCount)!=0&&symbolCount==0){
                flag = true;
            } else if((digitCount*lowerCount*symbolCount)!=0&&upperCount==0){
                flag = true;
            } else if((digitCount*upperCount*symbolCount)!=0&&lowerCount==0){
                flag = true;
            } else if((lowerCount*upperCount*symbolCount)!=0&&digitCount==0){
                flag = true;
            }
        }
        return tempPsw;
    }

}
