/*
 * Shows a list of partner comments, each a map from the server, and lets the user like or unlike a
 * comment. getView inflates a row or reuses one with its ItemHolder. bindView then fills in the
 * nickname, text, avatar, like count and relative creation time, and addListener wires the like
 * button. The liked flag for each comment id is kept in MyApplication, while a row's current flag
 * and count are kept as tags on its views, so the click handler reads them at click time. A like
 * or unlike updates the row at once and sends a count change through createCount, whose response
 * is ignored.
 */
package cn.bratatro.drabevia.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.bratatro.common.conn.CommonAsyncConnector;
import cn.bratatro.common.conn.CommonRequest;
import cn.bratatro.common.conn.IConnectorToRenderListener;
import cn.bratatro.common.constant.CommonConstant;
import cn.bratatro.common.util.CalendarUtil;
import cn.bratatro.common.util.TypeUtil;
import cn.bratatro.common.util.Validator;
import cn.bratatro.drabevia.MyApplication;
import cn.bratatro.drabevia.constant.APIKey;
import cn.bratatro.drabevia.util.NetworkUtil;

import com.drabevia.android.app.R;

import java.text.ParseException;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class PartnerCommentsAdapter extends KsBaseAdapter {

    private Context context;
    private List<Map<String, Object>> partnerCommentsList;
    /**
     * Set to the current time on every bind, just before the creation time is compared with it, so
     * each row's relative time is measured from when that row was bound.
     */
    private Date nowDate;

    public PartnerCommentsAdapter(Context context, List<Map<String, Object>> partnerCommentsList) {
        super(context);

        this.context = context;
        this.partnerCommentsList = partnerCommentsList;

    }

    @Override
    public int getCount() {
        int count = 0;

        if (partnerCommentsList != null) {
            count = partnerCommentsList.size();
        }

        return count;

    }

    @Override
    public Map<String, Object> getItem(int position) {
        return partnerCommentsList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ItemHolder holder;

        // A null convertView means there is no row to recycle. The holder is built once per
        // inflated row and stored as its tag, so later binds skip the findViewById lookups.
        if (convertView == null) {

            convertView = LayoutInflater.from(context).inflate(
                    R.layout.item_partner_comments_list, null);

            holder = new ItemHolder();
            holder.comment_list_item_ll = (LinearLayout) convertView.findViewById(R.id.comment_list_item_ll);
            holder.comment_nickname_tv = (TextView) convertView.findViewById(R.id.comment_nickname_tv);
            holder.comment_text_tv = (TextView) convertView.findViewById(R.id.comment_text_tv);
            holder.comment_create_at_tv = (TextView) convertView.findViewById(R.id.comment_create_at_tv);
            holder.comment_user_head_photo_iv = (ImageView) convertView.findViewById(R.id.comment_user_head_photo_iv);
            holder.partner_comment_likes_count_tv = (TextView) convertView.findViewById(R.id.partner_comment_likes_count_tv);
            holder.partner_comment_likes_count_iv = (ImageView) convertView.findViewById(R.id.partner_comment_likes_count_iv);
            holder.partner_comment_likes_count_ll = (LinearLayout) convertView.findViewById(R.id.partner_comment_likes_count_ll);

            convertView.setTag(holder);

        } else {
            holder = (ItemHolder) convertView.getTag();
        }

        bindView(holder, position);

        return convertView;
    }

    private void bindView(ItemHolder holder, int position) {

        // Each entry carries user, text, likes_count, id and created_at keys, and user is itself a
        // map holding the nickname and photo URIs.
        Map<String, Object> itemData = partnerCommentsList.get(position);

        if (itemData != null) {

            Map<String, Object> userMap = TypeUtil.getMap(itemData.get("user"));
            String commentText = TypeUtil.getString(itemData.get("text"));
            // A missing likes_count falls back to the default of 0 passed to TypeUtil.getInteger.
            int likesCount = TypeUtil.getInteger(itemData.get("likes_count"), 0);

            // Stays empty when the id fails Validator.isIdValid, which later makes a like click
            // show the invalid-ID toast instead of sending a request.
            String partnerCommentId = "";
            if (Validator.isIdValid(itemData.get("id"))) {
                partnerCommentId = itemData.get("id").toString();
            }

            String nickname = null;

            if (userMap != null) {
                nickname = TypeUtil.getString(userMap.get("nickname"));
                String head_photo_thumbnail_uri = TypeUtil.getString(userMap
                        .get("head_photo_thumbnail_uri"));
                String user_head_photo_uri = TypeUtil.getString(userMap.get("head_photo_uri"));

                if (head_photo_thumbnail_uri == null) {
                    if (user_head_photo_uri != null) {
                        head_photo_thumbnail_uri = user_head_photo_uri;
                    } else {
                        head_photo_thumbnail_uri = "drawable://" + Integer.toString(R.drawable.default_user_head_phote);
                    }
                }
                setImageView(holder.comment_user_head_photo_iv, head_photo_thumbnail_uri, R.drawable.default_user_head_phote);

            }

            setTextView(holder.comment_text_tv, commentText);
            setTextView(holder.comment_nickname_tv, nickname);

            // Negative counts are clamped, so -2 from the server is shown and stored as 0.
            if (likesCount < 0) {
                likesCount = 0;
            }

            setTextView(holder.partner_comment_likes_count_tv, likesCount + "");
            // The count is also kept as an Integer tag, so the click handler can read and update
            // it without parsing the displayed text.
            holder.partner_comment_likes_count_tv.setTag(likesCount);

            String createTime = TypeUtil.getString(itemData.get("created_at"));
            Date createDate = null;

            nowDate = new Date();
            try {
                // A missing or unparsable created_at leaves createDate null, and the timestamp
                // text is then not set; the parse error is only printed.
                if (createTime != null) {
                    createDate = CommonConstant.serverTimeFormat.parse(createTime);
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }

            if (createDate != null) {
                String timeDistance = CalendarUtil.getPastTimeDistance(nowDate,
                        createDate);
                // Text is set only when CalendarUtil returns a non-empty distance.
                if (!TextUtils.isEmpty(timeDistance)) {
                    holder.comment_create_at_tv.setText(timeDistance);
                }
            }

            addListener(holder, position, partnerCommentId);

        }

    }

    /**
     * Caches one inflated row's child views, so a recycled row can be rebound without looking them
     * up again.
     */
    class ItemHolder {
        LinearLayout comment_list_item_ll;
        TextView comment_nickname_tv;
        TextView comment_text_tv;
        TextView comment_create_at_tv;
        ImageView comment_user_head_photo_iv;

        //评论点赞
        TextView partner_comment_likes_count_tv;
        ImageView partner_comment_likes_count_iv;
        LinearLayout partner_comment_likes_count_ll;

    }

    /**
     * Looks up in MyApplication whether this comment id is already liked, stores that flag as the
     * tag of the like button layout and picks the matching icon. It then installs a new click
     * listener, replacing any listener left by an earlier binding of the same recycled row.
     */
    private void addListener(ItemHolder holder, final int position,
                             final String partnerCommentId) {

        boolean hasLikes = MyApplication.getInstance(getContext()).isPartnerCommentLikes(partnerCommentId.toString());
        holder.partner_comment_likes_count_ll.setTag(hasLikes);

        if (hasLikes) {
            holder.partner_comment_likes_count_iv.setBackgroundResource(R.drawable.ic_comment_likes_counted);
        } else {
            holder.partner_comment_likes_count_iv.setBackgroundResource(R.drawable.ic_comment_likes_normal);
        }

        // Copied into a final local so the anonymous listener can reach the row's views.
        final ItemHolder itemHolder = holder;


		/*
		 * 添加评论点赞事件
		 */
        holder.partner_comment_likes_count_ll
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // An offline click only shows the offline toast and changes nothing.
                        boolean isNetworkAvaliable = NetworkUtil
                                .isNetworkAvaliable(context);

                        if (isNetworkAvaliable) {

                            if (Validator.isIdValid(partnerCommentId)) {

                                // State is read from the view tags, not the list, so repeated
                                // clicks on the same row see the values left by the previous
                                // click.
                                boolean hasLike = TypeUtil.getBoolean(
                                        itemHolder.partner_comment_likes_count_ll.getTag(),
                                        false);
                                int likeCount = TypeUtil.getInteger(
                                        itemHolder.partner_comment_likes_count_tv.getTag(),
                                        0);

                                // If the comment is not liked, the count goes up, e.g. 5 becomes
                                // 6, and the flag becomes true. If it is liked and the count is
                                // above 0, the count goes down, e.g. 6 becomes 5, and the flag
                                // becomes false. If it is liked with a count of 0, neither branch
                                // runs, no request is sent, and the same values are written back.
                                if (!hasLike) {
                                    hasLike = true;

                                    // 设置评论点赞数+1
                                    createCount(partnerCommentId, "likes_count", APIKey.COMMENT_COUNT_ADD);
                                    itemHolder.partner_comment_likes_count_iv.setBackgroundResource(R.drawable.ic_comment_likes_counted);
                                    likeCount = likeCount + 1;

                                } else if (likeCount > 0) {

                                    hasLike = false;
                                    // 设置评论点赞数-1
                                    createCount(partnerCommentId, "likes_count", APIKey.COMMENT_COUNT_DELETE);
                                    itemHolder.partner_comment_likes_count_iv.setBackgroundResource(R.drawable.ic_comment_likes_normal);
                                    likeCount = likeCount - 1;

                                }

                                // The row is updated before the server replies. createCount runs
                                // asynchronously and its result is not checked, so neither the
                                // display nor the stored flag depends on the server's answer.
                                itemHolder.partner_comment_likes_count_tv
                                        .setText(likeCount + "");
                                itemHolder.partner_comment_likes_count_tv
                                        .setTag(likeCount);
                                itemHolder.partner_comment_likes_count_ll.setTag(hasLike);

                                // Saves the new flag under the comment id, so that later binds of
                                // this comment read it back in addListener.
                                MyApplication.getInstance(getContext()).setPartnerCommentLikes(partnerCommentId + "", hasLike);
                            } else {
                                showToast("评论ID无效");
                            }
                        } else {
                            showToast(context.getString(R.string.offline_error));
                        }
                    }
                });

    }

    /**
     * Sends an asynchronous request to the partner comment count API with the comment id, the
     * field to change and the operation code, either APIKey.COMMENT_COUNT_ADD or
     * COMMENT_COUNT_DELETE. A new connector is created for each call.
     */
    private void createCount(String commentId, String count_field_name, int count_opt) {
        CommonRequest createCountRequest = new CommonRequest();
        createCountRequest.setRequestApiName("/partner_comment/count");
        createCountRequest.setRequestID("REQUEST_ID_PARTNER_COMMENT_COUNT");
        createCountRequest.addRequestParam("id", commentId);
        createCountRequest.addRequestParam("count_field_name", count_field_name);
        createCountRequest.addRequestParam("count_opt", count_opt);
        CommonAsyncConnector commonAsyncConnector = new CommonAsyncConnector(context);
        commonAsyncConnector.setToRenderListener(new IConnectorToRenderListener() {

            @Override
            public void toRender(Map<String, Object> result) {
                // the response is not used
            }
        });
        commonAsyncConnector.execute(createCountRequest);
    }
}
