/*
 * Renders one wish as a card with its status, author, a done action, up to three replies, a reply
 * count and reply and delete actions. The card keeps no state of its own. It reads MutableState
 * holders owned by its caller, so it recomposes when they change, and it passes those same holders
 * to its click handlers.
 */
package com.java.myapplication

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Every field is supplied by the caller, and the card only reads or forwards the MutableState
 * holders.
 */
class WishCardContent(
    private val bean           : CommunityApi.WishBean,
    private val wishes         : MutableState<List<CommunityApi.WishBean>>,
    private val replies        : MutableState<Map<String, List<CommunityApi.CommentBean>>>,
    private val isAdmin        : Boolean,
    private val showReplyFor   : MutableState<String>,
    private val rAuthor        : MutableState<String>,
    private val rContent       : MutableState<String>,
    private val rMsg           : MutableState<String>,
    private val wishMine       : MutableState<Map<String, String>>,
    private val delWishId      : MutableState<String>
) {
    /**
     * Declared on ColumnScope, so it can only be called inside a Column's content.
     */
    @Composable fun ColumnScope.Content() {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(if (bean.done) "✅" else "⏳", fontSize = 16.sp)
                Spacer(Modifier.width(6.dp))
                Text(bean.content, fontSize = 14.sp, modifier = Modifier.weight(1f))
            }
            Row(Modifier.padding(top = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("来自：${bean.author}", fontSize = 11.sp, color = Color.Gray)
                Spacer(Modifier.weight(1f))
                // remember(bean) runs markWishDone once per bean and uses its returned value as
                // onClick. Once bean.done is true, a plain label replaces the button.
                if (!bean.done) TextButton(onClick = remember(bean) { markWishDone(bean,wishes) }) { Text("我做到了！ 🎉", fontSize = 12.sp, color = Color(0xFF4CAF50)) }
                else Text("已完成 🎉", fontSize = 12.sp, color = Color(0xFF2E7D32))
            }
            HorizontalDivider(Modifier.padding(vertical = 4.dp))
            // 回复列表
            val cList = replies.value[bean.id] ?: emptyList()
            // Shows at most the first three replies, each clipped to two lines. If there is no
            // entry for bean.id, the list is empty and nothing is drawn.
            cList.take(3).forEach { c -> Text("${c.author}：${c.text}", fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis) }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Counts the whole list, not the shown slice: with five replies, three lines
                // appear and the label reads 5.
                Text("💬 ${cList.size} 条回复", fontSize = 11.sp, color = Color.Gray)
                Spacer(Modifier.weight(1f))
                TextButton(onClick = remember(bean) { replyClick(bean, showReplyFor, rAuthor, rContent, rMsg) }) { Text("回复", fontSize = 11.sp) }
                // The delete button appears only when wishMine has a key for this wish id or the
                // viewer is an admin.
                if (wishMine.value.containsKey(bean.id) || isAdmin)
                    TextButton(onClick = remember(bean) { deleteClick(bean, delWishId) }, colors = ButtonDefaults.textButtonColors(contentColor = Color(0xFFC62828))) { Text("删除", fontSize = 11.sp) }
            }
        }
    }
}
