/*
 * Checks that key bindings, the sound and shelf-hint flags, the last nickname and the ranking
 * survive in the record store. The store is written on exit and read back on a restart or by
 * loadRecords. Before each reload the tests change the statics in memory, so any value seen
 * afterwards must come from the store.
 */
package MelsaTia;

import static MelsaTia.GameDriver.*;
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Exit and the records kept on the phone, read back by the next start. */
public class RecordsTest {

    /**
     * Binding 4 becomes 54 and the score 70 goes in under mia. Choosing EXIT then quits, which
     * clears CatMID.instance, before the restart reads everything back.
     */
    @Test
    public void exitSavesRecordsAndTheNextStartLoadsThem() {
        DressUpCanvas game = start();
        ((int[]) get(game, "keyBindings"))[4] = 54;
        DressUpCanvas.soundEnabled = false;
        DressUpCanvas.shelfHintShown = false;
        ClothingShop.lastNickname = "mia";
        call(game, "insertScore", new Class<?>[] {int.class, String.class}, 70, "mia");
        choose(EXIT);
        assertNull(CatMID.instance);

        // A new start on the phone begins with fresh statics.
        DressUpCanvas.soundEnabled = true;
        ClothingShop.lastNickname = "";
        DressUpCanvas next = restart();
        assertArrayEquals(new int[] {-1, -2, -3, -4, 54}, (int[]) get(next, "keyBindings"));
        assertFalse(DressUpCanvas.soundEnabled);
        assertTrue(DressUpCanvas.shelfHintShown);
        assertEquals("mia", ClothingShop.lastNickname);
        assertEquals("mia", ((String[]) get(next, "playerNames"))[0]);
        assertEquals(70, ((int[]) get(next, "playerScores"))[0]);
    }

    /**
     * This record has only five ints and one boolean: bindings 48 to 52 and sound off. Deleting
     * the store first makes it the store's only record, and the exception is ignored when no store
     * exists yet. After loading, the bindings and sound come from the record, shelfHintShown ends
     * false and lastNickname stays mia.
     */
    @Test
    public void shortRecordKeepsTheFieldsItLacks() throws Exception {
        DressUpCanvas game = start();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int i = 0; i < 5; i++) {
            out.writeInt(48 + i);
        }
        out.writeBoolean(false);
        try {
            RecordStore.deleteRecordStore("stb");
        } catch (Exception noStoreYet) {
        }
        RecordStore store = RecordStore.openRecordStore("stb", true);
        store.addRecord(bytes.toByteArray(), 0, bytes.size());
        store.closeRecordStore();
        DressUpCanvas.soundEnabled = true;
        DressUpCanvas.shelfHintShown = true;
        ClothingShop.lastNickname = "mia";

        game.loadRecords();
        assertArrayEquals(new int[] {48, 49, 50, 51, 52}, (int[]) get(game, "keyBindings"));
        assertFalse(DressUpCanvas.soundEnabled);
        assertFalse(DressUpCanvas.shelfHintShown);
        assertEquals("mia", ClothingShop.lastNickname);
    }
}
