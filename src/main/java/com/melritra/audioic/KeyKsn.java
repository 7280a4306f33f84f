/*
 * Plain holder for an old key, a new key and the kns bytes; the setters keep the caller's arrays
 * and the getters return those same arrays, so later changes to them show through.
 */
package com.melritra.audioic;

public class KeyKsn {
    private byte[] oldKey;
    private byte[] newKey;
    private byte[] kns;

    public byte[] getOldKey() {
        return oldKey;
    }

    public void setOldKey(byte[] oldKey) {
        this.oldKey = oldKey;
    }

    public byte[] getNewKey() {
        return newKey;
    }

    public void setNewKey(byte[] newKey) {
        this.newKey = newKey;
    }

    public byte[] getKns() {
        return kns;
    }

    public void setKns(byte[] kns) {
        this.kns = kns;
    }
}
