/*
 * Handles touches on the floating overlay window: a press shrinks the sprite, a tap triggers
 * speech, and a drag moves the window and snaps it to an edge. The Ref holders carry per-press
 * state (start coordinates, press time, moved flag) from DOWN through MOVE to UP. Lock, position
 * and mirror state live on the service. When the service's lock option is on, dragging stays
 * blocked until the finger has been held for 2 seconds, which is marked by lockHeld turning true.
 * Every scale animation uses a negative X factor when exactly one of mirrorOn and flipWhale is
 * set, so the sprite keeps facing the right way.
 */
package com.java.myapplication

import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import kotlin.jvm.internal.Ref
import kotlin.math.max

class FloatingWhaleServiceShowFloatingViewTouchListener(
    private val downX: Ref.FloatRef,
    private val downY: Ref.FloatRef,
    private val service: FloatingWhaleService,
    private val f: FrameLayout,
    private val lp: WindowManager.LayoutParams,
    private val startX: Ref.IntRef,
    private val startY: Ref.IntRef,
    private val downTime: Ref.LongRef,
    private val moved: Ref.BooleanRef,
    private val wh: ImageView
) : View.OnTouchListener {
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                downX.element = event.rawX; downY.element = event.rawY
                // ====== anyWinLock: DOWN 起计时（锁开启时才生效）======
                if (service.winLockOn) {
                    // lockHeld false means dragging is still locked for this press. It becomes
                    // true only through the 2 s timer or the MOVE fallback.
                    service.lockHeld = false
                    // 清旧计时器
                    service.lockTimer?.let { service.handler.removeCallbacks(it) }
                    // 呼吸提示：锁出前先缓慢放大
                    service.handler.postDelayed({
                        try {
                            // The breathing pulse runs only if the lock is still pending 300 ms
                            // later. If an UP has already nulled lockTimer, the pulse is skipped.
                            if (service.winLockOn && !service.lockHeld && service.lockTimer != null) {
                                val bs = if (service.mirrorOn != service.flipWhale) -1.12f else 1.12f
                                wh.animate().scaleX(bs * service.szWhale).scaleY(service.szWhale * 1.12f).setDuration(1500).start()
                            }
                        } catch (_: Exception) {}
                    }, 300)
                    // 新计时器：2秒后锁出
                    val r = Runnable {
                        if (!service.lockHeld) {
                            service.lockHeld = true
                            // 锁出动画：放大到 1.18x → 弹回（阻尼感）
                            try {
                                val bs = if (service.mirrorOn != service.flipWhale) -1.18f else 1.18f
                                wh.animate()
                                    .scaleX(bs * service.szWhale)
                                    .scaleY(service.szWhale * 1.18f)
                                    .setDuration(180)
                                    .withEndAction {
                                        try {
                                            val bs2 = if (service.mirrorOn != service.flipWhale) -1.0f else 1.0f
                                            wh.animate().scaleX(bs2 * service.szWhale).scaleY(service.szWhale).setDuration(180).start()
                                        } catch (_: Exception) {}
                                    }
                                    .start()
                            } catch (_: Exception) {}
                        }
                    }
                    // Stored on the service so that UP can cancel it. A press released before 2000
                    // ms never unlocks.
                    service.lockTimer = r
                    service.handler.postDelayed(r, 2000)
                } else {
                    // 锁未开启：直接允许拖（走原逻辑）
                    service.lockHeld = true
                }
                // ====== anyWinLock 结束 ======
                // 拖动前同步真实位置（屏幕方向可能变了），防止跳变
                val loc = IntArray(2)
                // If the on-screen lookup fails, the stored lpX/lpY position is used instead.
                try { f.getLocationOnScreen(loc) } catch (_: Exception) { loc[0] = service.lpX; loc[1] = service.lpY }
                // dspOffX/Y is the gap between on-screen and layout coordinates. For example,
                // screen x 120 with lp.x 100 gives 20, which is subtracted again when lp is
                // written during MOVE.
                service.dspOffX = loc[0] - lp.x
                service.dspOffY = loc[1] - lp.y
                startX.element = loc[0]; startY.element = loc[1]
                downTime.element = System.currentTimeMillis()
                moved.element = false
                service.stopFloatAnim(); service.markActivity()
                // 按下缩小反馈
                wh.animate().scaleX((if (service.mirrorOn != service.flipWhale) -0.96f else 0.96f) * service.szWhale)
                    .scaleY(service.szWhale * 0.96f).setDuration(60).start()
                // DOWN must be consumed, or the view would not receive the following MOVE and UP
                // events.
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                // ====== anyWinLock: 锁中拦截移动，锁出升级为二次提示后放行 ======
                if (service.winLockOn && !service.lockHeld) {
                    // 时长已过 → 强制升级一次呼吸脉冲，告诉用户"可以拖了"
                    val heldElapsed = System.currentTimeMillis() - downTime.element
                    // This covers a MOVE that arrives before the timer runnable. Whichever runs
                    // first sets lockHeld, and the other then sees it true and skips its pop
                    // animation.
                    if (heldElapsed >= 2000 && !service.lockHeld) {
                        service.lockHeld = true  // 让后续 MOVE 走正常拖拽
                        // 锁出二次提示：放大一次 → 弹回（让用户确认解锁了）
                        try {
                            wh.animate()
                                .scaleX((if (service.mirrorOn != service.flipWhale) -1.18f else 1.18f) * service.szWhale)
                                .scaleY(service.szWhale * 1.18f)
                                .setDuration(180)
                                .withEndAction {
                                    try {
                                        wh.animate()
                                            .scaleX((if (service.mirrorOn != service.flipWhale) -1.0f else 1.0f) * service.szWhale)
                                            .scaleY(service.szWhale).setDuration(180).start()
                                    } catch (_: Exception) {}
                                }
                                .start()
                        } catch (_: Exception) {}
                    }
                    // 未锁出或刚锁出 → 完全拦截，不移动
                    // 但记录移动量（便于 UP 判断是误触还是想拖）
                    if (System.currentTimeMillis() - downTime.element > 500) moved.element = true
                    return true
                }
                // ====== anyWinLock 结束 ======
                val nx = startX.element + (event.rawX - downX.element).toInt()
                val ny = startY.element + (event.rawY - downY.element).toInt()
                // 检测是否移动超过3px（触屏抖动阈值）
                if (Math.abs(nx - service.lpX - service.dspOffX) > 3 || Math.abs(ny - service.lpY - service.dspOffY) > 3) moved.element = true
                // 拖动窗口坐标（叠加显示偏移）
                service.lpX   = nx.coerceIn(0, max(0, service.resources.displayMetrics.widthPixels - f.width))
                service.lpY   = ny.coerceIn(0, max(0, service.resources.displayMetrics.heightPixels - f.height))
                lp.x = service.lpX - service.dspOffX; lp.y = service.lpY - service.dspOffY
                service.wm.updateViewLayout(f, lp)
                // 实时判断左右靠边 → 切换镜像
                val nowM = service.lpX + f.width/2 < service.resources.displayMetrics.widthPixels / 2
                // Mirror is on while the window centre is in the left half. With width 1080 and
                // window 200, that means lpX below 440. applyScaleAndBubble runs only when the
                // state actually changes.
                if (nowM != service.mirrorOn) { service.mirrorOn = nowM; service.applyScaleAndBubble(false) }
                return true
            }
            MotionEvent.ACTION_UP -> {
                // ====== anyWinLock: UP 清理计时器 ======
                service.lockTimer?.let { service.handler.removeCallbacks(it) }
                service.lockTimer = null
                // Cancelling the timer stops a lock-out from firing after release. Resetting
                // lockHeld readies the next press.
                service.lockHeld = false
                // 恢复正常大小
                wh.animate().scaleX((if (service.mirrorOn != service.flipWhale) -1.0f else 1.0f) * service.szWhale)
                    .scaleY(service.szWhale).setDuration(120).start()
                // ====== anyWinLock 结束 ======
                val dx0 = event.rawX - downX.element; val dy0 = event.rawY - downY.element
                // Total movement under 10 px (squared distance below 100) counts as a tap, not a
                // drag.
                if (dx0*dx0 + dy0*dy0 < 100f) {
                    // 短按：说话
                    if (System.currentTimeMillis() - downTime.element <= 900) {
                        // onTapChar's result decides speech. The line is said when onTapChar did
                        // not handle the tap, or when groupUseClickLines allows it anyway.
                        val gsHandled = service.onTapChar()
                        service.tweakWhale()
                        if (!gsHandled || service.groupUseClickLines()) service.sayLine()
                        // 延迟重启动画
                        service.handler.postDelayed({ service.startFloatAnim() }, 450)
                    }
                } else if (moved.element) {
                    // 拖拽结束：贴边
                    service.snapToEdge()
                    // The follow-up steps are staged: orientation is applied at 320 ms, and the
                    // floating animation resumes at 650 ms.
                    service.handler.postDelayed({ service.applyOrientation() }, 320)  // 等贴边动画完成
                    service.handler.postDelayed({ service.startFloatAnim() }, 650)
                }
                return true
            }
        }
        // Other actions, such as CANCEL, fall through unconsumed.
        return false
    }
}
