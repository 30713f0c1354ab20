/*
 * Named entry "calltrans" that sends the body popped from Etf to a peer through AppCluster and
 * pushes the reply body back. The local app lookup only logs; the call is forwarded either way. A
 * null reply ends in the NullPointerException branch, returning -1; other exceptions are logged,
 * returning 0.
 */
package mirevel.app.atc;

import javax.inject.Named;

import mirevel.app.AppCluster;
import mirevel.app.IApp;
import mirevel.app.IAppCaller;
import mirevel.app.TranMsg;
import mirevel.context.Context;
import mirevel.engine.AppEngine;
import mirevel.engine.context.Etf;
import mirevel.engine.context.Log;

public class CallTrans {

	@Named("calltrans")
	public static int callTrans(@Named("app") String app, @Named("service") String service) {
		AppEngine appEngine = Context.getInstance(AppEngine.class);
		IApp iapp = appEngine.getApp(app);
		if (iapp == null) {
			Log.info("该应用不存在于当前平台中!");
		} else {
			Log.info("该应用存在于当前平台中!");
		}
		try {
			IAppCaller caller = Context.getInstance(AppCluster.class);
			TranMsg msg = new TranMsg();
			msg.setBody(Etf.pop());
			TranMsg ret = caller.callTrans(app, service, "INFO", msg);
			if (ret == null) {
				Log.info("callTrans返回值为空!");
			}
			Etf.push(ret.getBody());
		} catch (NullPointerException e) {
			e.printStackTrace();
			return -1;
		} catch (Exception e) {
			Log.info("捕获异常%s!", e.toString());
			e.printStackTrace();
		}
		return 0;
	}

}
