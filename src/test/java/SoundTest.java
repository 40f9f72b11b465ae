import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import javax.sound.sampled.AudioSystem;
import org.junit.Test;

/** Every sound the game loads (/1 entry 0 at boot, /7 entries 0..21 for the menus and races) is a WAV the emulator's player reads. */
public class SoundTest {
    @Test
    public void soundEntriesAreWavs() throws Exception {
        Field sounds = GameUtils.class.getDeclaredField("sounds");
        sounds.setAccessible(true);
        GameUtils.configure(22, 100);
        String[] packs = {"/1", "/7"};
        for (int p = 0; p < packs.length; p++) {
            GameUtils.openFile(packs[p]);
            for (int id = 0; id < (p == 0 ? 1 : 22); id++) {
                GameUtils.loadEntry(id);
                byte[] wav = ((byte[][]) sounds.get(null))[id];
                // The call MicroEmulator's player makes; it throws on bytes it cannot read.
                AudioSystem.getAudioInputStream(new BufferedInputStream(new ByteArrayInputStream(wav)));
            }
            GameUtils.close();
        }
    }
}
