/*
 * Keeps one conversation list, shared with ConversationAdapter, and refills it in place from
 * ConversationSqlManager. It does this on every resume and on each message-changed callback, which
 * is posted to the main thread and skipped once the fragment is detached. The fragment takes the
 * listener slot in onResume and clears it in onDestroy, dropping any reload still queued. The root
 * view is inflated once and reused across view recreations.
 */
package com.velrorio.yicfjmmy.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velrorio.yicfjmmy.R;
import com.velrorio.yicfjmmy.adapter.ConversationAdapter;
import com.velrorio.yicfjmmy.db.manager.ConversationSqlManager;
import com.velrorio.yicfjmmy.im.model.Conversation;
import com.velrorio.yicfjmmy.listener.MessageChangedListener;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * 消息会话列表
 * The conversations stored locally, newest first. The list reloads whenever a message is stored
 * (MessageChangedListener) and each time the tab is shown. Taps and long presses are handled by
 * ConversationAdapter.
 */
public class ConversationFragment extends Fragment implements MessageChangedListener.OnMessageChangedListener {

    private View rootView;
    private RecyclerView mRecyclerView;
    private ConversationAdapter mAdapter;
    /**
     * The adapter keeps this same instance, so it is refilled with clear/addAll and never
     * reassigned.
     */
    private final List<Conversation> mConversations = new ArrayList<>();
    /**
     * Messages may be stored from a background thread; the list is reloaded on the main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reused from earlier calls, so the list and its scroll state survive the fragment's view
        // being torn down.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_conversation, container, false);
            mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerview);
            mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            mAdapter = new ConversationAdapter(mConversations);
            mRecyclerView.setAdapter(mAdapter);
        }
        // A reused view may still be attached to its previous container; adding a view that
        // already has a parent throws IllegalStateException.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        ((AppCompatActivity) getActivity()).getSupportActionBar().show();
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.tab_message);
        return rootView;
    }

    private void loadConversations() {
        List<Conversation> conversations = ConversationSqlManager.getAllConversation();
        mConversations.clear();
        // A null result leaves the list empty.
        if (conversations != null) {
            mConversations.addAll(conversations);
        }
        // Null before the first onCreateView; the list is still refilled, and the adapter shows it
        // when created.
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onMessageChanged(String sessionId) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // The reload may run after the fragment is detached, and is then skipped.
                if (isAdded()) {
                    loadConversations();
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Taken (back) here, as another screen may have replaced the single listener slot.
        MessageChangedListener.getInstance().setMessageChangedListener(this);
        loadConversations();
        // Paired with onPageEnd in onPause, so each visible stretch is reported as one page view.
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
        // Pending reloads are dropped so none runs against a destroyed fragment.
        mHandler.removeCallbacksAndMessages(null);
        MessageChangedListener.getInstance().setMessageChangedListener(null);
    }
}
