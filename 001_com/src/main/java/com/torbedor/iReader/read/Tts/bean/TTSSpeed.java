/*
 * One speed option, holding an int value and two display strings, all set once in the constructor.
 */
package com.torbedor.iReader.read.Tts.bean;

public class TTSSpeed {
    public int speed;
    public String desc;
    public String descNumber;

    public TTSSpeed(int speed, String desc, String descNumber) {
        this.speed = speed;
        this.desc = desc;
        this.descNumber = descNumber;
    }
}
