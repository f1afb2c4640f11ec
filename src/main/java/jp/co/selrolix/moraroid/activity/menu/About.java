package jp.co.selrolix.moraroid.activity.menu;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import java.util.Date;

import jp.co.selrolix.moraroid.core.MoraActivity;
import jp.co.selrolix.moraroid.webstore.WebStoreAction;
import jp.co.selrolix.moratouch.R;

public class About                         extends MoraActivity
{
  /**
   * Keys for the second step, in the order they must be pressed; command2count indexes the next
   * expected one.
   */
  private static       int[]     commands2          =
  {
    KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_DOWN,
  };
  /**
   * The done flags mark each finished step, and the counts hold the taps or keys so far.
   */
  private static       boolean   command1done       = false;
  private static       boolean   command2done       = false;
  private static       boolean   command3done       = false;
  private static       int       command1count      = 0;
  private static       int       command2count      = 0;
  private static       int       command3count      = 0;

  @Override
  protected void menuSelectHome() { finish();}

  @Override
  public void customOnCreate() throws Exception
  {
    colorId = 3;

    //画面フラグ^処理
    setContentView(R.layout.menu_about );

    if (WebStoreAction.isTablet(getApplicationContext())) {
      showActionBar();
    } else {
      //背景
      setBGColor(R.id.background_color);
      setSupportActionBar((Toolbar) findViewById(R.id.mora_toolbar));
      showActionBar();
      setBackToolBar();
      setToolBarTitle(getTitle().toString());
    }

    mRetryType = 1;


    // Kept when the package lookup fails, so the label then reads "unknown (Build 0)".
    String versionName = "unknown";
    int versionCode = 0;

    final PackageManager packageManger = getBaseContext().getPackageManager();
    try
    {
      // Looks up a fixed package name rather than getPackageName(), so the text shows that
      // package's version values.
      PackageInfo packageInfo =
          packageManger.getPackageInfo("jp.co.selrolix.moratouch", 0);
      versionName = packageInfo.versionName;
      versionCode = packageInfo.versionCode;
    }
    catch (PackageManager.NameNotFoundException e) {}
    ( (TextView) findViewById(R.id.About_Version))
        .setText(versionName + " (Build " + new Integer(versionCode).toString() + ")");

    ( (TextView) findViewById(R.id.About_Copyright))
        .setText(getResources().getString(R.string.copyright));
    //スタッフロール
    ( (Button) findViewById(R.id.About_ButtonStaffroll)).setOnClickListener(
        new View.OnClickListener()
        {
          @Override
          public void onClick(View v)
          {
            startActivity(new Intent(About.this,
                                     AboutStaffroll.class));
          }
        });

    //OK
    ( (Button) findViewById(R.id.About_ButtonOK)).setOnClickListener(
        new View.OnClickListener()
        {
          @Override
          public void onClick(View v)
          {
            finish();
          }
        });

    //コマンド１(メッセージ)
    findViewById(R.id.About_Title).setOnClickListener(
        new View.OnClickListener()
        {
          @Override
          public void onClick(View v)
          {
            if ( ! command1done)
            {
              //１つ目
              command1count++;

              // The target is read afresh on each tap, e.g. at minute 37 the fourth tap completes
              // step one; a fifth tap then falls to the reset branch.
              command1done = matchMinute(2, command1count);
            }
            else if ( ! command3done && command2done)
            {
              //３つ目
              command3count++;

              // Step three only runs after the volume keys; at minute 38 its target is 9 taps.
              command3done = matchMinute(1, command3count);
              // The staff roll button is made visible only here, when the third step completes.
              if (command3done)
              {
                ( (Button) findViewById(R.id.About_ButtonStaffroll))
                    .setVisibility(View.VISIBLE);
              }
            }
            else
            {
              //どこで押しても全シーケンスをリセット
              command1done = false;
              command2done = false;
              command3done = false;
              command1count = 0;
              command2count = 0;
              command3count = 0;
            }

          }
        });

    // Clears progress left by an earlier About instance so each visit starts from step one.
    command1done = false;
    command2done = false;
    command3done = false;
    command1count = 0;
    command2count = 0;
    command3count = 0;
  }


  @Override
  public void customOnResume() throws Exception
  {
    super.customOnResume();
    setBGColor(R.id.BG);
    setText1Color(R.id.About_Sub_Title);
    setText1Color(R.id.About_Version);
    setText1Color(R.id.About_Copyright);
  }


  @Override
  public boolean onKeyDown(int keyCode,
                           KeyEvent event)
  {

    // A back press first closes the search view or the drawer, before the sequence logic sees the
    // key.
    if ((keyCode == KeyEvent.KEYCODE_BACK) && (android.view.KeyEvent.ACTION_DOWN == event.getAction()) && isShowSearchView) {
      menuSelectHome();

      return false;
    }

    if ((keyCode == KeyEvent.KEYCODE_BACK) && (android.view.KeyEvent.ACTION_DOWN == event.getAction()) && closeDrawerLayout()) {
      return false;
    }

    //キーイベント
    if (command1done && ! command2done)
    {    //２つ目
      // Reached only between step one and step two; command2count stays below commands2.length
      // here because reaching it sets command2done.
      if (commands2[command2count] == keyCode)
      {
        command2count++;
        if (command2count == commands2.length)
        {
          command2done = true;
        }
      }
      else
      {
        // A wrong key during step two resets the whole sequence; if that key is a back press the
        // screen is also closed, since the outer else that forwards back is skipped.
        command1done = false;
        command2done = false;
        command3done = false;
        command1count = 0;
        command2count = 0;
        command3count = 0;

        if((keyCode==KeyEvent.KEYCODE_BACK)&&
            (android.view.KeyEvent.ACTION_DOWN==event.getAction()))
        {
          finish();
        }
      }
    }
    else
    {
      if((keyCode==KeyEvent.KEYCODE_BACK)&&
          (android.view.KeyEvent.ACTION_DOWN==event.getAction()))
      {
        // Outside step two, back goes to the superclass; every path still returns false.
        super.onKeyDown(keyCode, event);
      }
    }
    return false;
  }

  /***** 入力回数が現在時刻の分の桁と一致するか判定    */
  private boolean matchMinute(int keta,
                              int count)
  {
    // Date.getMinutes() gives the current local minute, 0 to 59.
    Date date = new Date();
    int minute = date.getMinutes();

    // keta 1 takes the ones digit and keta 2 the tens digit, each plus one so the target is never
    // zero: minute 45 gives 6 for the ones and 5 for the tens.
    if (keta == 1)
    {
      minute = minute % 10 + 1;
    }
    if (keta == 2)
    {
      minute = minute / 10 + 1;
    }

    if (minute == count)
    {
      return true;
    }
    else if (minute < count)
    {
      // A count past the target can no longer match, so the whole sequence resets; a count still
      // short returns false with state untouched.
      command1count = 0;
      command2count = 0;
      command3count = 0;
      command1done = false;
      command2done = false;
      command3done = false;
    }
    return false;
  }

  /**
   * Returning false from both menu callbacks keeps an options menu from showing.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {return false;}

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {return false;}

}
