/*
 * Backs a chat list of messages. mData is kept newest-first, because add inserts at index 0, while
 * getItem reads it in reverse, so the oldest message is at the top and the newest is at the
 * bottom. getView picks one of four layouts by sender (the current user or someone else) and by
 * image or text. It also sets day dividers, selection highlight, image-load callbacks, avatars and
 * status icons. Selected message ids live in a set that the selection methods change and getView
 * reads. Image and cancel-button clicks come back to onClick through message tags set in getView.
 */
package me.vallavel.adapter;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import me.vallavel.R;
import me.vallavel.activity.ImageActivity;
import me.vallavel.imageloader.AsyncImageView;
import me.vallavel.imageloader.ImageRequest;
import me.vallavel.model.Chat;
import me.vallavel.model.Message;
import me.vallavel.model.User;
import me.vallavel.model.UserController;
import me.vallavel.msgx.MsgxServiceHelper;
import me.vallavel.utils.DateUtils;
import me.vallavel.utils.Linkifyier;
import me.vallavel.utils.StringUtils;
import me.vallavel.widget.MaskImageView;
import me.vallavel.widget.SimpleAnimatorListener;

public class MessagesAdapter extends BaseAdapter implements View.OnClickListener {

    /**
     * The four type values must stay below TYPES_COUNT, because the ListView uses them as indexes
     * into its pools of recycled views.
     */
    private final static int TYPE_TEXT_LEFT = 0;
    private final static int TYPE_TEXT_RIGHT = 1;
    private final static int TYPE_IMAGE_LEFT = 2;
    private final static int TYPE_IMAGE_RIGHT = 3;
    private final static int TYPES_COUNT = 4;
    
    /**
     * The user is captured once at construction. getItemViewType compares each sender against this
     * username to choose the right-hand layouts.
     */
    private User mUser;
    private final Chat mChat;
    private Context mContext;
    /**
     * When mCanLoadElse is false, no older messages remain, so the topmost row gets a date
     * divider.
     */
    private boolean mShowAvatars = true, mCanLoadElse = true;
    private List<Message> mData = new ArrayList<Message>();
    private LayoutInflater mInflater;

    public MessagesAdapter(Context context, Chat chat) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mUser = UserController.getInst().getUser();
        mChat = chat;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    public void setShowAvatars(boolean show) {
        mShowAvatars = show;
        notifyDataSetChanged();
    }

    public void setData(List<Message> messages) {
        // The list is kept by reference, so later add and remove calls change the caller's list as
        // well.
        mData = messages;
        notifyDataSetChanged();
    }

    public void addAll(List<Message> messages) {
        // Appending to the older end puts these messages above the current top row on screen.
        mData.addAll(messages);
        notifyDataSetChanged();
    }

    public void add(Message message) {
        mData.add(0, message);
        notifyDataSetChanged();
    }

    public void remove(Message message) {
        mData.remove(message);
        notifyDataSetChanged();
    }

    public void removeAll(List<Message> messages) {
        mData.removeAll(messages);
        notifyDataSetChanged();
    }

    public void update(Message message) {
        // The message is found with Message.equals. A message that is not present is ignored, and
        // no refresh happens.
        int msgIndex = mData.indexOf(message);
        if (msgIndex != -1) {
            mData.set(msgIndex, message);
            notifyDataSetChanged();
        }
    }

    public void toggleSelection(long itemId) {
        setItemSelected(itemId, !mSelectedItemsIds.contains(itemId));
    }

    public void removeSelection() {
        // This swaps in a new set, so a set taken earlier from getSelectedItemIds no longer
        // follows the selection.
        mSelectedItemsIds = new LinkedHashSet<Long>();
        notifyDataSetChanged();
    }

    public void setItemSelected(long itemId, boolean selected) {
        if (selected) {
            mSelectedItemsIds.add(itemId);
        } else {
            mSelectedItemsIds.remove(itemId);
        }
        notifyDataSetChanged();
    }

    public int getSelectedCount() {
        return mSelectedItemsIds.size();
    }

    public Set<Long> getSelectedItemIds() {
        // The live set is returned, so changes the caller makes to it affect the highlight on the
        // next redraw.
        return mSelectedItemsIds;
    }

    public Message getItemById(long id) {
        if (mData != null) {
            for (Message message : mData) {
                // A linear scan by _id; it returns null when no message matches.
                if (message._id == id) {
                    return message;
                }
            }
        }
        return null;
    }

    public void setCanLoadElse(boolean canLoadElse) {
        mCanLoadElse = canLoadElse;
    }

    public boolean canLoadElse() {
        return mCanLoadElse;
    }

    @Override
    public Message getItem(int position) {
        // The index is reversed: with 3 messages, position 0 reads mData[2], the oldest, and
        // position 2 reads mData[0], the newest.
        return mData.get(mData.size() - position - 1);
    }

    @Override
    public long getItemId(int position) {
        // The id is the row position, not the message's _id.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return TYPES_COUNT;
    }

    @Override
    public int getItemViewType(int position) {
        Message message = getItem(position);
        int type;
        if (message.username.equals(mUser.username)) {
            type = message.isImage() ? TYPE_IMAGE_RIGHT : TYPE_TEXT_RIGHT;
        } else {
            type = message.isImage() ? TYPE_IMAGE_LEFT : TYPE_TEXT_LEFT;
        }

        return type;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        // The type is worked out before recycling, because the ListView only passes back views of
        // the same type, so the holder fields match the layout.
        final int type = getItemViewType(position);
        ViewHolder viewHolder;
        if (view == null) {
        	
            view = mInflater.inflate(getItemLayout(type), null);
            viewHolder = new ViewHolder(view);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        // previousMessage is the row above, which is older. The top row has none.
        final Message message = getItem(position),
                previousMessage = position == 0 ? null : getItem(position - 1);

        //set or hide date dividers
        if ((previousMessage == null && !mCanLoadElse)
                || (previousMessage != null && DateUtils.diffDays(
                message.created, previousMessage.created))) {
            // A divider shows on the top row once nothing more can load, and on any row whose day
            // differs from the row above.
            viewHolder.dateDivider.setVisibility(View.VISIBLE);
            viewHolder.dateDivider.setText(DateUtils
                    .formatMessageDividerDate(message.created));
        } else {
            viewHolder.dateDivider.setVisibility(View.GONE);
        }

        //apply selection
        viewHolder.layoutMessage.setSelected(mSelectedItemsIds.contains(message._id));

        //set content
        if (message.isImage()) {

            //clear view if previous message wasn't the same
            Message viewTag = (Message) viewHolder.imageView.getTag();
            // Clearing is requested when the recycled view last showed a different message, or
            // none, so an earlier image is not left visible.
            final boolean clearView = (viewTag == null
                    || viewTag._id != message._id);

            final ViewHolder holder = viewHolder;
            // The callback is replaced on every bind, so a recycled view only reacts to loads for
            // the message it shows now.
            viewHolder.imageView.setCallback(new AsyncImageView.Callback() {
                @Override
                public void onStart(String url) {
                    // Loading the thumbnail dims the image and shows progress. Success of the full
                    // image fades progress out, except while the image is still posting.
                    if (url.equals(message.fileThumbPath)) {
                        holder.imageView.setAlpha(0.5f);
                        holder.progressView.setAlpha(1f);
                        holder.progressView.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onSuccess(String url) {
                    if (url.equals(message.filePath)
                            && message.status != Message.STATUS_POSTING_IMAGE) {
                        holder.imageView.animate().alpha(1f).setDuration(200);
                        holder.progressView.animate().alpha(0f).setDuration(
                                200).setListener(
                                new SimpleAnimatorListener() {
                                    @Override
                                    public void onAnimationEnd(
                                            Animator animation) {
                                        holder.progressView.setVisibility(
                                                View.GONE);
                                    }
                                });
                    }
                }
            });

            // The full filePath is requested with fileThumbPath as the preview. The thumbnail
            // start and full-image success drive the callbacks above.
            viewHolder.imageView.setUrl(new ImageRequest(message.filePath).
                    previewImage(message.fileThumbPath).clearView(
                    clearView));

            // The tag is read by onClick, and by the next bind's clearView check.
            viewHolder.imageView.setTag(message);
            viewHolder.imageView.setOnClickListener(this);

        } else {
            viewHolder.textView.setText(Linkifyier.linkify(message.text));
            viewHolder.textView.setMovementMethod(
                    LinkMovementMethod.getInstance());
            viewHolder.textView.setLinksClickable(true);
        }
        // The extra bottom padding appears only under the last, newest row.
        viewHolder.bottomPaddingView.setVisibility(
                position == getCount() - 1 ? View.VISIBLE : View.GONE);

        // This view and the avatar are checked for null because some layouts may not contain them,
        // and findViewById then returns null.
        if (viewHolder.usernameView != null) {
            viewHolder.usernameView.setVisibility(
                    mShowAvatars ? View.VISIBLE : View.GONE);
            viewHolder.usernameView.setText(
                    StringUtils.capitalize(message.username));
        }

        if (viewHolder.avatarView != null) {
            String url = User.getAvatarUrl(message.username);
            // With avatars off, a null url is passed together with the stub drawable, and the view
            // is hidden.
            viewHolder.avatarView.setUrl(mShowAvatars ? url : null,
                    R.drawable.ic_stub_avatar);
            viewHolder.avatarView.setVisibility(
                    mShowAvatars ? View.VISIBLE : View.GONE);
        }

        viewHolder.timeView.setText(DateUtils.formatMessageTime(message.created));
        // The status icon is set only on the current user's own messages, that is, the right-hand
        // types.
        if (type == TYPE_IMAGE_RIGHT || type == TYPE_TEXT_RIGHT) {
            //set message status icon
            viewHolder.timeView.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                    message.getStatusIcon(), 0);
        }
        if (type == TYPE_IMAGE_RIGHT) {
            //show cancel button by message status
            viewHolder.buttonCancel.setVisibility(
                    message.status == Message.STATUS_POSTING_IMAGE
                    || message.status == Message.STATUS_ERROR
                            ? View.VISIBLE : View.GONE);
            viewHolder.buttonCancel.setOnClickListener(this);
            viewHolder.buttonCancel.setTag(message);
        }

        return view;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.image_view:
                Message message = (Message) view.getTag();
                // mContext must be an Activity for this cast; the chat title is capitalized for
                // the image screen.
                ImageActivity.start((Activity) mContext,
                        StringUtils.capitalize(mChat.title), message.filePath);
                break;
            case R.id.btn_cancel:
                // The message to cancel comes from the tag that getView put on the button.
                MsgxServiceHelper.cancel((Message) view.getTag());
                break;
        }

    }

    private int getItemLayout(int type) {
        // Types outside the four known ones would return 0, but getItemViewType only produces
        // those four.
        int layout = 0;
        switch (type) {
            case TYPE_TEXT_LEFT:
                layout = R.layout.item_message_1;
                break;
            case TYPE_TEXT_RIGHT:
                layout = R.layout.item_message_2;
                break;
            case TYPE_IMAGE_LEFT:
                layout = R.layout.item_image_1;
                break;
            case TYPE_IMAGE_RIGHT:
                layout = R.layout.item_image_2;
                break;
        }
        return layout;
    }

    /**
     * The holder caches the child views found once per inflated row. Views missing from a given
     * layout stay null.
     */
    private class ViewHolder {

        View rootView;
        TextView textView;
        AsyncImageView imageView;

        TextView timeView;

        TextView dateDivider;

        View bottomPaddingView, progressView, buttonCancel, layoutMessage;

        TextView usernameView;
        MaskImageView avatarView;

        public ViewHolder(View rootView) {
            this.rootView = rootView;
            textView = (TextView) rootView.findViewById(R.id.text_view);
            imageView = (AsyncImageView) rootView.findViewById(R.id.image_view);
            timeView = (TextView) rootView.findViewById(R.id.time_view);
            dateDivider = (TextView) rootView.findViewById(R.id.date_divider);
            bottomPaddingView = rootView.findViewById(R.id.padding_bottom);
            usernameView = (TextView) rootView.findViewById(R.id.username_view);
            avatarView = (MaskImageView) rootView.findViewById(R.id.avatar_view);
            layoutMessage = rootView.findViewById(R.id.layout_message);
            progressView = rootView.findViewById(R.id.progress_view);
            buttonCancel = rootView.findViewById(R.id.btn_cancel);
        }

    }

    /**
     * Java runs field initializers before the constructor body, so this set exists before any
     * method uses it, even though it is declared last.
     */
    private Set<Long> mSelectedItemsIds = new LinkedHashSet<Long>();

}
