package com.calnera.lovegame.onesdk;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each test starts the app as its launcher does and ends it as the system would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Page page;

    @Before
    public void startApp() throws Exception {
        page = new Page(null);
    }

    @After
    public void endApp() {
        if (!page.main.get().isDestroyed())
            page.main.pause().stop().destroy();
    }
}
