/*
 * Checks the Instructions screen. After start, its image, text and buttons show. Share sends the
 * store link, the two navigation buttons open Bonus and Install, and Back finishes the screen.
 */
package ru.lanlelin.mcpe.maps;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class InstructionsTest {

    @Test
    public void startRevealsTheLayoutImageTextAndButtons() throws Exception {
        Host.download();
        Instructions instructions = Host.start(Instructions.class);

        // Only a loaded drawable is required here, not a particular width as on the other screens.
        assertNotNull(((ImageView) instructions.findViewById(R.id.image)).getDrawable());
        for (int id : new int[]{R.id.image, R.id.text, R.id.buttonShare, R.id.buttonGetBonus, R.id.buttonNext}) {
            assertEquals(View.VISIBLE, instructions.findViewById(id).getVisibility());
        }
    }

    @Test
    public void buttonsShareOpenScreensAndBackFinishes() throws Exception {
        Host.cache();
        Instructions instructions = Host.start(Instructions.class);

        // Host.click also runs what the click posted, so the share intent is already recorded.
        Host.click(instructions, R.id.buttonShare);
        assertEquals("Maps for MCPE: https://play.google.com/store/apps/details?id=ru.lanlelin.mcpe.maps",
                Host.started(instructions).getStringExtra(Intent.EXTRA_TEXT));
        Host.click(instructions, R.id.buttonGetBonus);
        assertEquals(Bonus.class.getName(), Host.started(instructions).getComponent().getClassName());
        // Next leads on to Install, the step after the instructions.
        Host.click(instructions, R.id.buttonNext);
        assertEquals(Install.class.getName(), Host.started(instructions).getComponent().getClassName());

        instructions.onBackPressed();
        assertTrue(instructions.isFinishing());
    }
}
