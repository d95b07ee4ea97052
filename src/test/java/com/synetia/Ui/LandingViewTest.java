package com.synetia.Ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.synetia.AppTestSupport;
import com.synetia.Utility.LoginSession;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class LandingViewTest extends AppTestSupport {

    @Test
    public void serverAddressAcceptedIsStoredAndRemembered() throws Exception {
        LandingView view = Robolectric.buildActivity(LandingView.class).setup().get();
        ((EditText) view.findViewById(R.id.et_server_url)).setText(backend.address());
        view.findViewById(R.id.btn_validate).performClick();

        AlertDialog dialog = awaitDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("accepted"));
        LoginSession session = new LoginSession(view);
        assertEquals(backend.address() + "/readappv2", session.getURLDetails().get(LoginSession.CALL_URL));
        assertEquals(backend.address(), session.getAdvUrls()[0]);
        assertTrue(Arrays.asList(session.getAdvUrls()).size() > 1);
    }
}
