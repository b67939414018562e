/*
 * Binds each Note2 in the adapter's list to a reusable row that shows the author's avatar, name,
 * note text, date and like count, plus a like button. Each row is inflated once, and its child
 * views are cached in a ViewHolder kept as the row's tag. Avatars load asynchronously through
 * Universal Image Loader. A like click works only for a logged-in user: it flips the note's like
 * flag and count in place, passes the note to the registered OnLikeClickListener and plays a short
 * scale animation.
 */
package com.cylefen.meiti.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.cylefen.meiti.App;
import com.cylefen.meiti.R;
import com.cylefen.meiti.model.Note2;
import com.cylefen.meiti.model.User;
import com.cylefen.meiti.util.BaseUtils;
import com.cylefen.meiti.util.DateUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.Date;

/**
 * 题目笔记列表
 * 需要显示头像昵称
 */
public class QuestionNoteAdapter extends MyListAdapter<Note2> {

    /**
     * Optional; when it is unset, clicks still update the note locally but no callback is made.
     */
    private OnLikeClickListener listener;

    public QuestionNoteAdapter(Context context) {
        super(context);
    }

    public void setOnLikeClickListener(OnLikeClickListener listener) {
        this.listener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.item_memopractise2, null);
            holder.userHead = (ImageView) convertView.findViewById(R.id.item_practise_node_head);
            holder.userName = (TextView) convertView.findViewById(R.id.item_practise_node_username);
            holder.noteContent = (TextView) convertView.findViewById(R.id.item_practise_node_post_content);
            holder.noteDate = (TextView) convertView.findViewById(R.id.item_practise_node_post_date);
            holder.noteLikeCount = (TextView) convertView.findViewById(R.id.item_practise_node_like_count);
            holder.likeBtn = (ImageView) convertView.findViewById(R.id.item_practise_node_like_button);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The click listener below captures obj, so a click acts on whichever note was bound when
        // this row was last filled.
        final Note2 obj = mItems.get(position);

        final boolean like = obj.isLike();

        String headImg = obj.getUserHead();
        holder.userHead.setTag(headImg); // 行被复用后, 迟到的头像不再显示
        if (headImg != null) {
            // The avatar is decoded at a 40 by 40 pixel target size rather than at full
            // resolution.
            ImageSize targetSize = new ImageSize(40, 40);
            ImageLoader.getInstance().loadImage(headImg, targetSize, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    // With a null avatar the tag is null, so an image that arrives late from an
                    // earlier load into this reused row fails this check and is dropped.
                    if (imageUri.equals(holder.userHead.getTag())) {
                        holder.userHead.setImageBitmap(loadedImage);
                    }
                }
            });
        } else {
            holder.userHead.setImageResource(R.drawable.ic_account_circle2);
        }

        // An empty or null name falls back to the fixed display name.
        holder.userName.setText(TextUtils.isEmpty(obj.getUserName()) ? "美题用户" : obj.getUserName());
        holder.noteContent.setText(obj.getNoteText());
        // The stored date goes through Long.valueOf to give epoch milliseconds, which are then
        // formatted as year-month-day.
        holder.noteDate.setText(DateUtils.showYYYYMMDD(new Date(Long.valueOf(obj.getNoteDate()))));
        holder.noteLikeCount.setText(String.valueOf(obj.getLikeCount()));

        if (like) {
            holder.likeBtn.setImageResource(R.drawable.ic_thumb_up2);
        } else {
            holder.likeBtn.setImageResource(R.drawable.ic_thumb_up_grey2);
        }

        holder.likeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                User user = App.getLoginUser(mContext);
                // A user whose id is -1 is treated as not logged in and only sees the prompt.
                if (user != null && user.getId() != -1) {
                    // The flag is read again at click time instead of using the bound value,
                    // because earlier clicks on the same row may already have toggled it.
                    boolean like = obj.isLike();
                    if (!like) {
                        // The count changes before the flag flips, so the listener gets the new
                        // count with the old flag: a note with 3 likes that is not liked is passed
                        // to like() with count 4 while isLike() is still false.
                        obj.setLikeCount(obj.getLikeCount() + 1);
                        if (listener != null) {
                            listener.like(obj);
                        }
                    } else {
                        obj.setLikeCount(obj.getLikeCount() - 1);
                        if (listener != null) {
                            listener.unlike(obj);
                        }
                    }

                    obj.setLike(!obj.isLike());

                    // Grows the button to 1.5 times its size around its center over 300 ms.
                    // Fill-after is not set, so the button returns to normal size when the
                    // animation ends.
                    ScaleAnimation anim = new ScaleAnimation(1.0f, 1.5f, 1.0f, 1.5f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    anim.setDuration(300);
                    holder.likeBtn.startAnimation(anim);
                } else {
                    BaseUtils.alert("请先登录");
                }
            }
        });

        return convertView;
    }

    /**
     * Holds a row's child views so that reused rows skip findViewById.
     */
    public final class ViewHolder {
        public ImageView userHead;
        public TextView userName;
        public TextView noteContent;
        public TextView noteDate;
        public ImageView likeBtn;
        public TextView noteLikeCount;
    }

    /**
     * Called once per click, with the note whose count was just changed.
     */
    public interface OnLikeClickListener {
        void like(Note2 note);
        void unlike(Note2 note);
    }
}
