/*
 * Shows the locally stored contacts in a list sorted by pinyin. loadContacts reads every contact
 * from ContactSqlManager and sets each one's sortingTitle to the upper-case pinyin of its rename,
 * or of its nickname when rename is empty. It then sorts by that title and refills mContacts in
 * place; ContactsAdapter reads that list, and it is also the list passed to BigramHeaderAdapter.
 * The fragment registers itself as the ContactsListener callback in onCreate and clears it in
 * onDestroy. Change notices are posted to the main thread and reload the list. The root view is
 * inflated once and reused each time onCreateView runs.
 */
package com.velrorio.yicfjmmy.style1.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.eowise.recyclerview.stickyheaders.StickyHeadersBuilder;
import com.eowise.recyclerview.stickyheaders.StickyHeadersItemDecoration;
import com.facebook.drawee.view.SimpleDraweeView;
import com.velrorio.yicfjmmy.R;
import com.velrorio.yicfjmmy.config.OSSImageConfig;
import com.velrorio.yicfjmmy.db.manager.ContactSqlManager;
import com.velrorio.yicfjmmy.im.model.Contact;
import com.velrorio.yicfjmmy.listener.ContactsListener;
import com.velrorio.yicfjmmy.pinyin.PinYinUtil;
import com.velrorio.yicfjmmy.style1.activity.ContactsDetailsActivity;
import com.velrorio.yicfjmmy.style1.adapter.BigramHeaderAdapter;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * 通讯录
 * The contacts stored locally, sorted by the pinyin of their names and grouped under sticky
 * first-letter headers. The list reloads on ContactsListener; a tap opens ContactsDetailsActivity.
 */
public class ContactsFragment extends Fragment implements ContactsListener.OnContactsListener {

    /**
     * The root view is kept across view recreation, so inflating, setup and the first load happen
     * only once.
     */
    private View rootView;
    private RecyclerView mRecyclerView;
    private ContactsAdapter mAdapter;
    /**
     * The list is final and is only cleared and refilled, so every reader holds the same list
     * object.
     */
    private final List<Contact> mContacts = new ArrayList<>();
    /**
     * This handler is tied to the main looper. Whatever thread onContactsChange is called on, the
     * reload and notifyDataSetChanged run on the UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering in onCreate means notices can arrive before the view exists.
        // onContactsChange checks rootView for that case.
        ContactsListener.getInstance().setOnContactsListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_style1_contacts, container, false);
            setupViews();
            loadContacts();
        }
        // A reused rootView may still be attached to the old container. Removing it prevents the
        // IllegalStateException Android throws when a view that already has a parent is added
        // again.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        ((AppCompatActivity) getActivity()).getSupportActionBar().show();
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.tab_contacts);
        return rootView;
    }

    private void setupViews() {
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerview);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mAdapter = new ContactsAdapter();
        // The header store caches header heights by item id.
        mAdapter.setHasStableIds(true);
        StickyHeadersItemDecoration headers = new StickyHeadersBuilder()
                .setAdapter(mAdapter)
                .setRecyclerView(mRecyclerView)
                .setStickyHeadersAdapter(new BigramHeaderAdapter(mContacts))
                .build();
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.addItemDecoration(headers);
    }

    private static String displayName(Contact contact) {
        // A non-empty rename wins, e.g. rename "" and nickname "Li" shows "Li".
        return TextUtils.isEmpty(contact.rename) ? contact.nickname : contact.rename;
    }

    private void loadContacts() {
        List<Contact> contacts = ContactSqlManager.queryAllContact();
        for (Contact contact : contacts) {
            // Locale.US keeps the upper-casing independent of the device language.
            contact.sortingTitle = PinYinUtil.getPinYin(displayName(contact)).toUpperCase(Locale.US);
        }
        Collections.sort(contacts, new Comparator<Contact>() {
            @Override
            public int compare(Contact lhs, Contact rhs) {
                // Collections.sort is stable, so contacts with equal titles keep the order the
                // database returned them in.
                return lhs.sortingTitle.compareTo(rhs.sortingTitle);
            }
        });
        mContacts.clear();
        mContacts.addAll(contacts);
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onContactsChange() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // If the view was never created, the load is skipped. The first onCreateView loads
                // fresh data anyway.
                if (rootView != null) {
                    loadContacts();
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(getClass().getName());
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getClass().getName());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removing pending runnables stops a queued reload from running after destroy, before the
        // listener is cleared.
        mHandler.removeCallbacksAndMessages(null);
        ContactsListener.getInstance().setOnContactsListener(null);
    }

    class ContactsAdapter extends RecyclerView.Adapter<ContactsAdapter.ViewHolder> {

        @Override
        public int getItemCount() {
            return mContacts.size();
        }

        @Override
        public long getItemId(int position) {
            // The uid is the stable id that setHasStableIds promises, and it stays the same across
            // reloads and re-sorting.
            return mContacts.get(position).uid;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_style1_contact, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            Contact contact = mContacts.get(position);
            // faceUrl is turned into a loadable URL by OSSImageConfig before Fresco loads it.
            holder.avatar.setImageURI(Uri.parse(OSSImageConfig.getAvatarUrl(contact.faceUrl)));
            holder.nickname.setText(displayName(contact));
        }

        class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            SimpleDraweeView avatar;
            TextView nickname;

            ViewHolder(View itemView) {
                super(itemView);
                avatar = (SimpleDraweeView) itemView.findViewById(R.id.avatar);
                nickname = (TextView) itemView.findViewById(R.id.nickname);
                itemView.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                // getAdapterPosition returns -1 while a data change is waiting for layout, so a
                // tap in that window is ignored.
                int position = getAdapterPosition();
                if (position >= 0) {
                    Intent intent = new Intent(v.getContext(), ContactsDetailsActivity.class);
                    // The detail screen receives the contact's uid as the int extra "user_id".
                    intent.putExtra("user_id", mContacts.get(position).uid);
                    v.getContext().startActivity(intent);
                }
            }
        }
    }
}
