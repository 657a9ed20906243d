/*
 * Sends JSON requests through Host to transactions guarded by SessionGuard, carrying the "ebank"
 * cookie of the first reply into later calls, and also calls checkSession directly on a session
 * made by SessionManager. Together the tests show a new session and its eCIFID entry on the first
 * call, and three ways a repeat is refused: a second submit within the interval, a second run
 * while one is unfinished, and the same transId again for hdyh. Unguarded codes let repeats
 * through.
 */
package com.tellelio.chbank.interceptor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.google.gson.Gson;
import com.tellelio.core.context.ClogicContext;
import com.tellelio.core.exception.InterceptorException;
import com.tellelio.core.session.Session;
import com.tellelio.core.session.SessionManager;
import com.tellelio.test.Host;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.Cookie;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * CommonSessionInterceptor (chbank, hdyh) under a channel's session guard.
 */
public class SessionInterceptorsTest {

	@SuppressWarnings("unchecked")
	private Map<String, Object> send(String transCode, Cookie cookie, String json, MockHttpServletResponse[] out)
			throws Exception {
		MockHttpServletRequest request = Host.request(transCode);
		if (cookie != null) {
			request.setCookies(cookie);
		}
		request.setContentType("application/json");
		request.setContent(json.getBytes("UTF-8"));
		out[0] = Host.send(request);
		return new Gson().fromJson(out[0].getContentAsString(), Map.class);
	}

	@Test
	public void sessionCreatedThenRepeatWithinIntervalRefused() throws Exception {
		MockHttpServletResponse[] response = new MockHttpServletResponse[1];
		// No cookie, so the guard creates the session; tomorrow is filled by the guarded logic.
		Map<String, Object> first = send("guarded", null, "{\"transId\":\"1\",\"eCIFID\":\"E100\"}", response);
		assertNull(first.get("errorMsg"));
		assertNotNull(first.get("tomorrow"));
		Cookie cookie = response[0].getCookie("ebank");
		SessionGuard guard = (SessionGuard) Host.context().getBean("sessionGuard");
		// After the logic ran, the guard's eCIFID cache maps E100 to the session in the cookie.
		assertEquals(cookie.getValue(), guard.sessionOf("E100"));
		Map<String, Object> again = send("guarded", cookie, "{\"transId\":\"2\"}", response);
		// A different transId is still refused because it comes within the 5-second interval.
		assertEquals("该交易(5)秒内不允许重复提交！", again.get("errorMsg"));
	}

	@Test
	public void unfinishedRunBlocksSecondSubmit() throws Exception {
		SessionGuard guard = (SessionGuard) Host.context().getBean("sessionGuard");
		SessionManager sessionManager = (SessionManager) Host.context().getBean("sessionManager");
		Session session = sessionManager.createSession(new MockHttpServletResponse(), new MockHttpServletRequest(), "ebank");
		ClogicContext context = new ClogicContext("guarded", "ebank", new HashMap<String, Object>());
		// No afterCompletion follows, so the first run stays unfinished and the second check on
		// the same session is refused.
		guard.checkSession(session, context);
		try {
			guard.checkSession(session, context);
			throw new AssertionError("second run allowed while the first is unfinished");
		} catch (InterceptorException e) {
			assertEquals("系统当前存在一笔，未执行结束,不允许重复提交！", e.getErrorMessage());
		}
	}

	@Test
	public void unconfiguredGuardLetsSecondSubmitThrough() throws Exception {
		String[] codes = { "unguarded", "unguardedHd" };
		// Each code starts its own session, so the two loops do not share state.
		for (String code : codes) {
			MockHttpServletResponse[] response = new MockHttpServletResponse[1];
			assertNull(send(code, null, "{\"transId\":\"1\"}", response).get("errorMsg"));
			// The second call reuses the first's cookie and still passes.
			assertNull(send(code, response[0].getCookie("ebank"), "{\"transId\":\"2\"}", response).get("errorMsg"));
		}
	}

	@Test
	public void hdyhRefusesSameTransIdAgain() throws Exception {
		MockHttpServletResponse[] response = new MockHttpServletResponse[1];
		assertNull(send("guardedHd", null, "{\"transId\":\"7\"}", response).get("errorMsg"));
		Cookie cookie = response[0].getCookie("ebank");
		// A new transId passes at once, so this guard is keyed on transId rather than on an
		// interval.
		assertNull(send("guardedHd", cookie, "{\"transId\":\"8\"}", response).get("errorMsg"));
		assertEquals("[guardedHd]该交易不允许重复提交！",
				send("guardedHd", cookie, "{\"transId\":\"8\"}", response).get("errorMsg"));
	}
}
