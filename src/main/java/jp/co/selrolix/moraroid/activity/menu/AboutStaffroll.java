/*
 * Plays a full-screen staff roll: the entries of the staf_credit string array are drawn once into
 * a tall bitmap, then a worker thread scrolls it up a SurfaceView with black fades over the top
 * and bottom edges while music plays. The first surfaceChanged call that finds no thread builds
 * the credit and fade bitmaps and starts the thread. run draws frames until the credits have
 * passed off the top, the surface yields no canvas or mThread is cleared, then finishes the
 * activity. onPause stops the music and clears mThread, and customOnResume starts a new player.
 * drawBitmap is used twice, first to measure and then to paint.
 */
package jp.co.selrolix.moraroid.activity.menu;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import jp.co.selrolix.moraroid.core.MoraActivity;
import jp.co.selrolix.moraroid.core.Property;
import jp.co.selrolix.moraroid.util.MLog;
import jp.co.selrolix.moraroid.util.Util;
import jp.co.selrolix.moratouch.R;

public class AboutStaffroll                extends MoraActivity
                                           implements SurfaceHolder.Callback,Runnable
{
  /**
   * Doubles as the stop flag: run loops while it is non-null, and it is volatile so the write from
   * onPause is seen by the drawing thread.
   */
  private volatile Thread mThread      = null;
  private SurfaceHolder   mHolder;
  private MediaPlayer     mMediaPlayer = null;

  /**
   * Credits bitmap, surface-wide and as tall as drawBitmap measured; the two fields after it are
   * 1-pixel-wide fade strips stretched over the edges.
   */
  private Bitmap          mBitmap;
  private Bitmap          mBitmapTop;
  private Bitmap          mBitmapBottom;

  // クレジット文字列（テキスト＆画像）間の間隔[px] （テキストの場合は上下）
  private static final int TEXT_SPACE = 10;
  // グラデーション領域の高さ[px]
  private static final int GRADATION_HEIGHT = 128;
  // スクロール速度[px]
  private static final int SCROLL_SPEED = 2;
  // スクロール間隔[ms]
  private static final long   SCROLL_PER_MILLIS   = 32;

  // Bitmapサイズ
  private int             mBitmapWidth;
  private int             mBitmapHeight;
  // Surfaceサイズ
  private int             mSurfaceWidth;
  private int             mSurfaceHeight;



  public AboutStaffroll(){}



  @Override
  public void customOnCreate() throws Exception
  {
    Util.L("customOnCreate -- start");
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

    setContentView(R.layout.menu_about_staffroll);
    SurfaceView surfaceView = (SurfaceView)findViewById(R.id.Staffroll_SurfaceView);
    mHolder = surfaceView.getHolder();
    mHolder.addCallback(this);
  }



  @Override
  public void surfaceCreated(SurfaceHolder holder)
  {
  }



  @Override
  public void surfaceChanged(SurfaceHolder holder,int format,int w,int h)
  {
    // surfaceChanged can fire more than once; only a call made while no thread is set fixes the
    // size and starts drawing, so later size changes are ignored.
    if (mThread == null)
    {
      this.mSurfaceWidth = w;
      this.mSurfaceHeight = h;

      MLog.d("surfaceWidth = " + mSurfaceWidth + ", surfaceHeight = " + mSurfaceHeight);

      // Pins the buffer to the size the bitmaps are built for.
      holder.setFixedSize(mSurfaceWidth,mSurfaceHeight);
      createBitmap(mSurfaceWidth, mSurfaceHeight);
      createGradationBitmap(mSurfaceWidth, mSurfaceHeight);

      mThread = new Thread(this);
      mThread.start();
    }
  }



  @Override
  public void surfaceDestroyed(SurfaceHolder holder)
  {
  }



  @Override
  public void run()
  {
    // Starting one screen height above the bitmap leaves the first frame blank, so the credits
    // rise in from the bottom edge.
    int offsetY = -mSurfaceHeight;

    while (mThread != null)
    {
      long started = System.currentTimeMillis();
      Canvas canvas = null;
      // A null canvas ends the roll.
      canvas = mHolder.lockCanvas();
      if (canvas == null)
      {
        break;
      }

      try
      {
        canvas.drawColor(Color.BLACK);

        // The source window is one screen tall and starts offsetY rows into the bitmap; it maps
        // 1:1 onto the screen.
        Rect bitmapSrcRectangle = new Rect(0, offsetY, mBitmapWidth, offsetY + mSurfaceHeight);
        Rect bitmapDestRectangle = new Rect(0, 0, mBitmapWidth, mSurfaceHeight);
        canvas.drawBitmap(mBitmap, bitmapSrcRectangle, bitmapDestRectangle, null);

        // Each 1 by 128 fade strip is stretched across the full width over the top and bottom 128
        // rows.
        Rect gradationSrcRectangle  = new Rect(0, 0, 1, GRADATION_HEIGHT);
        Rect gradationTopRectangle  = new Rect(0, 0 , mSurfaceWidth, GRADATION_HEIGHT);
        Rect gradationBottomRectangle = new Rect(0, mSurfaceHeight - GRADATION_HEIGHT, mSurfaceWidth, mSurfaceHeight);
        canvas.drawBitmap(mBitmapTop, gradationSrcRectangle, gradationTopRectangle, null);
        canvas.drawBitmap(mBitmapBottom, gradationSrcRectangle, gradationBottomRectangle, null);
      }
      finally
      {
        // Placed in finally so the canvas is posted back even if drawing throws.
        mHolder.unlockCanvasAndPost(canvas);
      }

      // 2 px per 32 ms frame is about 62 px a second; the roll lasts about (bitmap height + screen
      // height) / 2 frames, so heights of 3000 and 1000 give about 2000 frames, roughly 64 s.
      offsetY = offsetY + SCROLL_SPEED;
      if (offsetY > mBitmapHeight)
      {
        break;
      }
      // Sleeps only the rest of the 32 ms budget; a frame that took longer starts the next one at
      // once.
      long wait = SCROLL_PER_MILLIS - (System.currentTimeMillis() - started);
      if (wait > 0)
      {
        try
        {
          Thread.sleep(wait);
        }
        catch (Exception e) {}
      }
    }
    // Reached on every exit from the loop, so the activity closes when the roll ends, the canvas
    // is null or onPause clears mThread.
    finish();
  }



  @Override
  public boolean onKeyDown(int keyCode,KeyEvent event)
  {
    // Back closes the roll; every key returns false.
    if ((keyCode == KeyEvent.KEYCODE_BACK) &&
        (KeyEvent.ACTION_DOWN == event.getAction()))
    {
      finish();
    }
    return false;
  }



  /**
   * Lays the entries out top to bottom and returns the total height; with a null canvas it only
   * measures. Each entry is "size/text" for centred text at that font size, "0/name" for a centred
   * drawable of that name, or a bare number for that many pixels of empty space.
   */
  public int drawBitmap(
                        String[] building,
                        int bitmapWidth,
                        Canvas drawingCanvas)
  {
    Paint paint = new Paint();
    paint.setAntiAlias(true);
    paint.setColor(Color.WHITE);
    paint.setStyle(Paint.Style.STROKE);

    int bitmapHeight = 0;
    for (int i = 0; i < building.length; i++)
    {
      // String.split drops trailing empty parts, so "24/" splits into one part, and any entry that
      // splits into other than two parts falls to the spacer branch.
      String[] buildingUnit = building[i].split("/");
      int type = Integer.parseInt(buildingUnit[0]);
      if (buildingUnit.length == 2)
      {
        if (type != 0)
        {
          paint.setTextSize(type);
          Paint.FontMetrics fontMetrics = paint.getFontMetrics();
          // The baseline sits ascent below the row top, and the row then grows by descent plus
          // TEXT_SPACE; an ascent of 23 and a descent of 6 make a 39-pixel row.
          int ascent = (int)Math.ceil(-fontMetrics.ascent);
          int descent = (int)Math.ceil(fontMetrics.descent);

          bitmapHeight += ascent;

          if (drawingCanvas != null)
          {
            String text = buildingUnit[1];
            int textWidth = (int)paint.measureText(text);
            // Integer halving, so an odd spare pixel ends up on the right.
            int textLeft = (bitmapWidth - textWidth) / 2;
            drawingCanvas.drawText(text,textLeft,bitmapHeight,paint);
          }
          bitmapHeight += descent;
        }
        else
        {
          // The second part is looked up as a drawable resource name in getPackageName().
          int id = getResources().getIdentifier(buildingUnit[1], "drawable", getPackageName());

          Bitmap bitmap = BitmapFactory.decodeResource(getResources(), id);
          if (drawingCanvas != null)
          {
            int bitmapLeft = (bitmapWidth - bitmap.getWidth()) / 2;
            drawingCanvas.drawBitmap(bitmap, bitmapLeft, bitmapHeight, null);
          }
          bitmapHeight += bitmap.getHeight();
        }
        bitmapHeight += TEXT_SPACE;
      }
      else
      {
        bitmapHeight += type;
      }
    }

    return bitmapHeight;
  }



  @Override
  protected void onPause()
  {
    super.onPause();
    setSleepMode(false);
    stopMusic();

    // The drawing thread sees this at its next loop check, leaves the loop and calls finish.
    mThread = null;
  }



  @Override
  public void customOnResume() throws Exception
  {
    super.customOnResume();
    // Music starts on every resume and is stopped again in onPause.
    setSleepMode(true);
    playMusic();
  }



  public void createBitmap(
                           int surfaceWidth,
                           int surfaceHeight)
  {
    // Two passes over the same entries: the first measures the height so the bitmap is allocated
    // at exactly that size, and the second paints into it.
    String[] staffcredit = getResources()
                                .getStringArray(R.array.staf_credit);
    mBitmapWidth = surfaceWidth;

    mBitmapHeight = drawBitmap(staffcredit, surfaceWidth, null);
    MLog.d("bitmapWidth = " + mBitmapWidth + ", bitmapHeight = " + mBitmapHeight);

    // RGB_565 has no alpha; the fades come from the separate ARGB strips drawn over it in run.
    mBitmap = Bitmap.createBitmap(mBitmapWidth,mBitmapHeight,Bitmap.Config.RGB_565);
    Canvas canvas = new Canvas(mBitmap);

    drawBitmap(staffcredit,mBitmapWidth,canvas);
  }



  public void createGradationBitmap(
                                    int surfaceWidth,
                                    int surfaceHeight)
  {
    mBitmapTop = Bitmap.createBitmap(1,GRADATION_HEIGHT,
                                     Bitmap.Config.ARGB_8888);
    mBitmapBottom = Bitmap.createBitmap(1,GRADATION_HEIGHT,
                                        Bitmap.Config.ARGB_8888);

    Canvas canvasTop = new Canvas(mBitmapTop);
    Canvas canvasBottom = new Canvas(mBitmapBottom);

    Paint paint = new Paint();
    canvasTop.drawARGB(0,0,0,0);
    canvasBottom.drawARGB(0,0,0,0);

    int color = 255;
    for (int y = 0; y < GRADATION_HEIGHT; y++)
    {
      // Alpha falls by 2 per row, from 255 at row 0 to 1 at row 127; the top strip is opaque at
      // its top edge, and the bottom strip, written mirrored, is opaque at its bottom edge.
      color = 255 - (y * 2);
      paint.setColor(Color.argb(color,0,0,0));
      canvasTop.drawLine(0,y,1,y,paint);
      canvasBottom.drawLine(0,
                            GRADATION_HEIGHT - 1 - y,
                            1,
                            GRADATION_HEIGHT - 1 - y,
                            paint);
    }
  }



  public void playMusic()
  {
    //Audioを再生する
    try
    {
      // A new player is created on each resume. If preparing fails, the error is printed, the
      // player is released and the roll continues without sound.
      mMediaPlayer = new MediaPlayer();
      // prepare() blocks the calling thread until the stream from Property.getThemeMoraUrl() is
      // ready.
      mMediaPlayer.setDataSource(Property.getThemeMoraUrl());
      mMediaPlayer.prepare();
      mMediaPlayer.start();
    }
    catch (Exception e)
    {
      e.printStackTrace();
      if (mMediaPlayer != null)
      {
        mMediaPlayer.release();
        mMediaPlayer = null;
      }
    }
  }



  /**
   * Does nothing when no player is held; otherwise it stops, releases and clears it so playMusic
   * can make a new one.
   */
  public void stopMusic()
  {
    //Audioを停止する
    if (mMediaPlayer != null)
    {
      mMediaPlayer.stop();
      mMediaPlayer.release();
      mMediaPlayer = null;
    }
  }



  @Override
  public void onRestoreInstanceState(Bundle savedInstanceState)
  {
    // Only forwards to the superclass.
    super.onRestoreInstanceState(savedInstanceState);
  }



  @Override
  public void onConfigurationChanged(Configuration newConfig)
  {
    super.onConfigurationChanged(newConfig);
  }

  /**
   * Both menu callbacks return false so no options menu is shown.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) { return false;}

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {return false;}

}
