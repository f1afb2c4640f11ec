/*
 * Routes a stored special-page URL to the next screen. URLs starting with the in-app scheme open
 * MusicTop after setting a genre type in StaticInfo. Any other URL opens NoticeViewWeb, with the
 * URL passed under FROMSPECIALPAGE_URL.
 */
package jp.co.selrolix.moraroid.activity.music.action;

import android.content.Intent;

import jp.co.selrolix.moraroid.activity.menu.NoticeViewWeb;
import jp.co.selrolix.moraroid.activity.music.MusicTop;
import jp.co.selrolix.moraroid.core.MoraActivity;
import jp.co.selrolix.moraroid.core.StaticInfo;
import jp.co.selrolix.moraroid.util.MLog;

public class SpecialPageAction {

	public static final String FROMSPECIALPAGE_URL = "FROMSPECIALPAGE_URL";

	private String specialPageUrl;

	public SpecialPageAction(String url) {
		specialPageUrl = new String(url);
	}

	//特集先への遷移
	public void startNextActivity(MoraActivity act){
		// An empty URL only logs an error and starts no activity.
		if(specialPageUrl == null || specialPageUrl.length() < 1) {
			MLog.e("SpecialPageUrl is invalid value.[null]. can't start NextIntent.");
			return;
		}
		Intent i = null;
		String word = specialPageUrl;
		//アプリ内特集である場合
		if(word.matches("^mora://.*")) {
			// Links to video_top set genre type 6 and every other in-app link sets 1. Both clear
			// any activities above an existing MusicTop in the task.
			if(word.matches("^mora:///video_top.*")) {
				StaticInfo.setGenreType(6);
				i = new Intent(act,MusicTop.class);
				i.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED );
			} else {
				//GenreIDを保持
				StaticInfo.setGenreType(1);
				i = new Intent(act,MusicTop.class);
				i.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED );
			}
		//外部特集である場合
		} else {
			i = new Intent(act,NoticeViewWeb.class);
			// The web screen receives the external URL through this extra key.
			i.putExtra(FROMSPECIALPAGE_URL, specialPageUrl);
		}

		act.startActivity(i);
	}
}
