package ae.melvovel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import ae.melvovel.app.data.MainValue;
import ae.melvovel.host.HostPrinterSocket;
import ae.melvovel.host.HostWebView;
import ae.melvovel.host.Phone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostWebView.class, HostPrinterSocket.class})
public class MainActivityTest {
	private Phone phone = new Phone(true);

	@After
	public void quit() {
		phone.quit();
	}

	@Test
	public void startShowsPageAndTellsServiceAppRuns() {
		MainActivity main = phone.start();
		assertEquals(Base.GetAppInitUrl(), phone.webView().getUrl());
		assertEquals("http://127.0.0.1:8086/app/init/index.html", phone.webView().getUrl());
		assertEquals(MainValue.GetUserAgent(), phone.webView().getSettings().getUserAgentString());
		assertTrue(MainValue.GetUserAgent().contains("Version/1.0.0"));
		assertNotNull(MainActivity.Current());
		assertTrue(phone.service.get().AppIsRun());
		main.getClass();
	}
}
