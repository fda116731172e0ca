// Stand-in for a MIFARE Classic 1K card held to the reader, under Robolectric: an in-memory card of
// 16 sectors of 4 blocks of 16 bytes, each sector trailer holding key A (bytes 0-5) and key B
// (bytes 10-15). Blocks are read and written only in the sector last authenticated with one of its
// keys; with no card on the reader, connecting fails as a lost tag does.
package com.example.alvaro.myapplication.stubs;

import android.nfc.Tag;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.NfcA;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBasicTagTechnology;

import java.io.IOException;
import java.util.Arrays;

@Implements(MifareClassic.class)
public class ShadowMifareClassic extends ShadowBasicTagTechnology {
    /** The card on the reader, as its 64 blocks; null when none is there. */
    public static byte[][] card;

    private int authenticatedSector = -1;

    public static byte[][] newCard(byte[] keyA, byte[] keyB) {
        byte[][] blocks = new byte[64][16];
        for (int sector = 0; sector < 16; sector++) {
            byte[] trailer = blocks[4 * sector + 3];
            System.arraycopy(keyA, 0, trailer, 0, 6);
            System.arraycopy(new byte[] {(byte) 0xFF, 0x07, (byte) 0x80, 0x69}, 0, trailer, 6, 4);
            System.arraycopy(keyB, 0, trailer, 10, 6);
        }
        return blocks;
    }

    /** The tag that the reader hands over for a card with this UID: NfcA (SAK 0x08) and MIFARE Classic. */
    public static Tag tag(byte[] uid) {
        Bundle nfcA = new Bundle();
        nfcA.putShort(NfcA.EXTRA_SAK, (short) 0x08);
        nfcA.putByteArray(NfcA.EXTRA_ATQA, new byte[] {0x04, 0x00});
        return Tag.createMockTag(uid, new int[] {TagTechnology.NFC_A, TagTechnology.MIFARE_CLASSIC},
                new Bundle[] {nfcA, new Bundle()}, 1L);
    }

    @Override
    @Implementation
    protected void connect() throws IOException {
        if (card == null) {
            throw new IOException("Tag was lost.");
        }
        super.connect();
    }

    @Implementation
    protected boolean authenticateSectorWithKeyA(int sectorIndex, byte[] key) {
        return authenticate(sectorIndex, key, 0);
    }

    @Implementation
    protected boolean authenticateSectorWithKeyB(int sectorIndex, byte[] key) {
        return authenticate(sectorIndex, key, 10);
    }

    private boolean authenticate(int sectorIndex, byte[] key, int keyOffset) {
        boolean match = Arrays.equals(Arrays.copyOfRange(card[4 * sectorIndex + 3], keyOffset, keyOffset + 6), key);
        if (match) {
            authenticatedSector = sectorIndex;
        }
        return match;
    }

    @Implementation
    protected byte[] readBlock(int blockIndex) throws IOException {
        return block(blockIndex).clone();
    }

    @Implementation
    protected void writeBlock(int blockIndex, byte[] data) throws IOException {
        System.arraycopy(data, 0, block(blockIndex), 0, 16);
    }

    private byte[] block(int blockIndex) throws IOException {
        if (!isConnected() || card == null || blockIndex / 4 != authenticatedSector) {
            throw new IOException("Transceive failed");
        }
        return card[blockIndex];
    }
}
