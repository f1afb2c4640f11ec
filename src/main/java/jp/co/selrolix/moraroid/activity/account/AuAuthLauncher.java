/*
 * Takes a redirect URL, either from the intent's data URI or from the "_AU_URI_ALLPATH" extra. It
 * parses the URL and, depending on its path, stores the tail of its query in Property as either
 * the OpenID result or the payment result. Then it finishes.
 */
package jp.co.selrolix.moraroid.activity.account;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;

import java.net.URI;
import java.net.URISyntaxException;

import jp.co.selrolix.moraroid.core.Property;
import jp.co.selrolix.moraroid.util.Util;

public class AuAuthLauncher extends Activity {

	// Au決済評価用登録URL
	private static String AU_PAYMENT_MEMBER_AUTH_URL = "/career_Purchase";
	// Au OpenID 登録URL
	private static String AU_OPENID_AUTH_RESULT = "/auth_Redirect";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//向き設定
		if (Util.isLandScape(this)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		Util.L("AuAuthLauncher start --- ");
		String au_pathAll = getIntent().getStringExtra("_AU_URI_ALLPATH");
		// When the intent carries a data URI, it replaces the extra's value, so the data URI
		// always takes precedence.
		Uri uri = getIntent().getData();

		if (uri != null) {
			au_pathAll = uri.toString();
		}
		Util.L("AuAuthLauncher result url:" + au_pathAll);

		// If the string is not a valid URI, auURI stays null and none of the path branches below
		// run.
		URI auURI = null;
		try {
			auURI = new URI(au_pathAll);
		} catch (URISyntaxException e) {
			Util.L("AuAuthLauncher URISyntaxException:" + e.getMessage());
		}

		if (auURI != null) {
			Util.L(auURI.getPath());

			// au openid 
			if (auURI.getPath().equalsIgnoreCase(AU_OPENID_AUTH_RESULT)) {
				Util.L("AuAuthLauncher openid:");

				String uriQuery = auURI.getQuery();

				Util.L("AuAuthLauncher uriQuery:"+uriQuery);
				int authStart = uriQuery.indexOf("KDDI");
				
				Util.L("AuAuthLauncher authStart:"+authStart);

				if (authStart > -1) {
					// The +5 skips "KDDI" and the one character after it. For example, in the
					// query "a=1&KDDI=xyz" the match is at 4, so substring(9) gives "xyz".
					String _params = uriQuery.substring(authStart + 5);
					
					Util.L("AuAuthLauncher _params:"+_params);
					
					Property.setOpenIDAuthResultParam(_params);
				}

				finish();
				// au payment
			} else if (auURI.getPath().equalsIgnoreCase(AU_PAYMENT_MEMBER_AUTH_URL)) {
				String auParams = auURI.getQuery();
				Util.L("AuAuthLauncher1:"+auParams);


				// 決済結果パラメータ
				if (auParams.indexOf("result=OK") >-1){
					Util.L("AuAuthLauncher2:"+auParams);
					String uriQuery = auURI.getQuery();
					int authStart = uriQuery.indexOf("OK");

					// The +3 skips "OK" and its separator. For "result=OK&x=1" the match is at 7,
					// so substring(10) stores "x=1".
					String _params = uriQuery.substring(authStart + 3);

					Util.L("AuAuthLauncher3:"+_params);
					
					Property.setUserAuthResultParam(_params);

					Util.L("AuAuthLauncher4:"+_params);

					finish();
					
				} else {
					Util.L("AuAuthLauncher5:"+ auURI.getPath());
					
					String uriQuery = auURI.getQuery();
					
					int authStart = uriQuery.indexOf("NG");

					// This mirrors the OK case: the +3 skips "NG" and the character after it.
					String _params = uriQuery.substring(authStart + 3);
					
					Util.L("AuAuthLauncher6:"+_params);
					
					Property.setUserAuthResultParam(_params);

					Util.L("AuAuthLauncher7:"+_params);

					finish();   
				}
			}
		}
	}
}
