package com.prirero.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;

import com.prirero.android.fragments.ConversationNavFragment;
import com.prirero.android.fragments.VoteCommentNavFragment;
import com.prirero.android.pdf.liveslides.LiveSlidesFragment;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ZzContentShotsScratch extends ContentScreenTest {
    private void shot(String name) throws Exception {
        waitUntil(() -> true);
        View root = activity.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream("/tmp/content-" + name + ".png")) { b.compress(Bitmap.CompressFormat.PNG, 100, out); }
    }

    @Test
    public void shots() throws Exception {
        ConversationNavFragment c = open("prirero://openNav?_id=nav_conversation", ConversationNavFragment.class);
        waitUntil(() -> c.getNavView() != null);
        ((EditText) view(c, R.id.message_input)).setText("Hi Bob");
        view(c, R.id.send_button).performClick();
        Thread.sleep(3000); waitUntil(() -> true);
        shot("conversation");
        VoteCommentNavFragment v = open("prirero://openNav?_id=nav_votecomment", VoteCommentNavFragment.class);
        Thread.sleep(2000); waitUntil(() -> true);
        shot("vote");
        LiveSlidesFragment l = open("prirero://openNav?_id=nav_liveslides", LiveSlidesFragment.class);
        Thread.sleep(3000); waitUntil(() -> true);
        shot("liveslides");
    }
}
