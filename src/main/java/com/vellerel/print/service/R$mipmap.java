/*
 * Static integer resource ids for the launcher icon and the round launcher icon.
 */
package com.vellerel.print.service;

public final class R$mipmap {
    public static int ic_launcher=0x7f110001;
    public static int ic_launcher_round=0x7f110002;
}
