/*
 * Plain data holder for shelf reading-time tips, a welfare link and an exchange coin percentage.
 */
package com.torbedor.iReader.bookshelf.item;

public class ShelfReadTimeItem {
    public String readTimeTips;
    public String welfareUrl;
    public float exchangeCoinsPercent;
}
