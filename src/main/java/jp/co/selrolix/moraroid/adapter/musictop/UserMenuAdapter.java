/*
 * Shows the user menu as a list of MenuBean rows, with each bean choosing a text row or a button
 * row through its mItemViewType. Click listeners are attached once in each holder's constructor
 * and look up the bean by getAdapterPosition at tap time, so a recycled holder acts on the row it
 * currently shows. Text rows dispatch on the bean's title resource id to sign-in flows, the
 * purchase history or the bean's activity class; button rows open the bean's class. The login
 * state is read once at construction and returned as is.
 */
package jp.co.selrolix.moraroid.adapter.musictop;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import jp.co.selrolix.moraroid.activity.init.InitAction;
import jp.co.selrolix.moraroid.activity.menu.PurchaseHistory2;
import jp.co.selrolix.moraroid.adapter.BaseRecyclerViewAdapter;
import jp.co.selrolix.moraroid.bean.MenuBean;
import jp.co.selrolix.moraroid.core.Messenger;
import jp.co.selrolix.moraroid.core.MoraActivity;
import jp.co.selrolix.moraroid.core.SignInHandler;
import jp.co.selrolix.moraroid.util.MLog;
import jp.co.selrolix.moratouch.R;

public class UserMenuAdapter extends BaseRecyclerViewAdapter {

    /**
     * These are the values a bean's mItemViewType is compared against; onCreateViewHolder treats
     * any value other than ITEM_VIEW_TYPE_TEXT as a button row.
     */
    public static final int ITEM_VIEW_TYPE_TEXT = 1;
    public static final int ITEM_VIEW_TYPE_BUTTON = 2;

    public class ViewHolderText extends RecyclerView.ViewHolder {

        public View mRootLayout;
        public TextView mTitle;
        public TextView mDescription;

        public ViewHolderText(View pItemView) {
            super(pItemView);

            mRootLayout = pItemView.findViewById(R.id.RootLayout);
            mTitle = (TextView) pItemView.findViewById(R.id.Title);
            mDescription = (TextView) pItemView.findViewById(R.id.Description);

            mRootLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    final MoraActivity activity = mWeakReferenceActivity.get();
                    final MenuBean lMenuBean = mAdapterList[getAdapterPosition()];

                    // mTitle is a string resource id, so it serves both as the switch key here and
                    // as the argument to setText in onBindViewHolder.
                    switch (lMenuBean.mTitle) {
                        // The help item does nothing on tap.
                        case R.string.MENU_TITLE_HELP_FAQ:
                            // ヘルプ&FAQ
                            break;
                        // Coupon and point history go through beforePurchase with a SignInHandler
                        // built with 1 or 3, instead of starting a screen directly.
                        case R.string.MENU_TITLE_MUSIC_COUPON_BOX:
                            // クーポン
                            activity.beforePurchase(new Messenger(new SignInHandler(1), 0), null);
                            break;
                        case R.string.MENU_TITLE_POINT_HISTORY:
                            // mora-Pointご利用履歴
                            activity.beforePurchase(new Messenger(new SignInHandler(3), 0), null);
                            break;
                        case R.string.MENU_TITLE_PURCHASE_HISTORY:
                            PurchaseHistory2.start(activity);
                            break;
                        default:
                            // Any other item starts its own class; with CLEAR_TOP and SINGLE_TOP,
                            // an instance already in the task is reused and the activities above
                            // it are removed, instead of a new one being stacked.
                            Intent lIntent = new Intent(activity, lMenuBean.mClass);
                            lIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            activity.startActivity(lIntent);
                            break;
                    }

                }
            });

        }
    }

    public class ViewHolderButton extends RecyclerView.ViewHolder {

        public Button mButtonAccountAdd;

        public ViewHolderButton(View pItemView) {
            super(pItemView);

            mButtonAccountAdd = (Button) pItemView.findViewById(R.id.ButtonAccountAdd);
            mButtonAccountAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final MoraActivity activity = mWeakReferenceActivity.get();
                    // As with text rows, the bean is read at tap time from the holder's current
                    // position.
                    final MenuBean lMenuBean = mAdapterList[getAdapterPosition()];
                    Intent lIntent = new Intent(activity, lMenuBean.mClass);
                    lIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    activity.startActivity(lIntent);
                }
            });

        }
    }

    /**
     * Set only in the constructor; it is 0 when the array is null, so RecyclerView never asks for
     * a type or a binding from a null array.
     */
    private int mListCnt = 0;
    private MenuBean[] mAdapterList = null;
    /**
     * Snapshot of InitAction.isLoginFinish taken at construction; it stays false if that call
     * throws and is never refreshed.
     */
    private boolean mIsLogin = false;

    public UserMenuAdapter(MoraActivity pActivity, MenuBean[] pMenuBeans) {
        init(pActivity);
        mAdapterList = pMenuBeans;
        if (mAdapterList != null) {
            mListCnt = mAdapterList.length;
        }
        try {
            mIsLogin = InitAction.isLoginFinish();
        } catch (Exception e) {
            MLog.e(e.getMessage(), e);
        }
    }

    /**
     * Read from the bean, so the row's type and layout follow the menu data rather than the
     * position.
     */
    @Override
    public int getItemViewType(int position) {
        return mAdapterList[position].mItemViewType;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vHolder;
        View view;

        if (viewType == ITEM_VIEW_TYPE_TEXT) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.music_top_user_menu_text_item, parent, false);
            vHolder = new ViewHolderText(view);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.music_top_user_menu_button_item, parent, false);
            vHolder = new ViewHolderButton(view);
        }
        return vHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        final MoraActivity activity = mWeakReferenceActivity.get();
        final MenuBean lMenuBean = mAdapterList[position];

        // Button rows show only the description, as the button label; text rows show both title
        // and description.
        if (getItemViewType(position) == ITEM_VIEW_TYPE_BUTTON) {
            ViewHolderButton lHolder = (ViewHolderButton) holder;
            lHolder.mButtonAccountAdd.setText(lMenuBean.mDescription);
        } else {
            ViewHolderText lHolder = (ViewHolderText) holder;
            lHolder.mTitle.setText(lMenuBean.mTitle);
            lHolder.mDescription.setText(lMenuBean.mDescription);
        }

    }

    @Override
    public int getItemCount() {
        return mListCnt;
    }

    /**
     * Returns the login state from when this adapter was built, not the current one.
     */
    public boolean getAdapterStatusIsLogin() {
        return mIsLogin;
    }
}
