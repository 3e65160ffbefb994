package com.renlalio.location.fragment

import android.os.Bundle
import android.view.View
import android.widget.ViewSwitcher
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.dialog.loaddialog.LoadingDialog
import com.renlalio.baselibrary.utils.SPUtil
import com.renlalio.baselibrary.utils.iLog
import com.renlalio.baselibrary.utils.toast
import com.renlalio.location.R
import com.renlalio.location.adapter.MessageAdapter
import com.renlalio.location.bean.MessageBean
import com.renlalio.location.model.HomeViewModel
import com.renlalio.location.model.MessageViewModel
import com.renlalio.location.view.MyFrameLayout

class MessageFragment : Fragment(R.layout.fragment_message) {

    companion object {
        private const val MESSAGE_TIME_KEY = "msg_time_key_"
        private const val MESSAGE_TYPE_KEY = "message_type_k"

        fun newInstance(msgType: MessageType) = MessageFragment().apply {
            arguments = Bundle().apply { putString(MESSAGE_TYPE_KEY, msgType.name) }
        }

        /**
         * The key is per type, e.g. "msg_time_key_friends", so each tab keeps its own last-read
         * time.
         */
        fun putMsgTime(time: Long, type: MessageType) {
            SPUtil.getInstance().putLong(MESSAGE_TIME_KEY + type.name, time)
        }

        /**
         * Returns 0 when nothing is stored, so every message with a positive time counts as new.
         */
        fun getOldMsgTime(type: MessageType): Long {
            return SPUtil.getInstance().getLong(MESSAGE_TIME_KEY + type.name, 0L)
        }
    }

    internal var userId : Int? = null
    private var lastUpdateTime: Long = 0
    internal val messageAdapter: MessageAdapter = MessageAdapter(emptyList())

    private val newMessage: MutableLiveData<Int> by lazy {
        MutableLiveData<Int>()
    }

    fun observerNewMsg(owner: LifecycleOwner, observer: Observer<Int>) {
        newMessage.observe(owner, observer)
    }

    /**
     * Reads 0 until a count has been posted.
     */
    val newMsgCount: Int
        get() = newMessage.value ?: 0

    internal val loadingDialog: LoadingDialog by lazy {
        LoadingDialog(requireContext()).apply {
            setTitleText("请稍后...")
        }
    }

    private val messageViewModel: MessageViewModel by lazy {
        ViewModelProvider(requireActivity())[MessageViewModel::class.java]
    }

    private val messageType by lazy {
        // Falls back to friends when no arguments were given; valueOf throws if the stored name
        // matches no constant.
        val typeName = this.arguments?.getString(MESSAGE_TYPE_KEY, MessageType.friends.name)
            ?: MessageType.friends.name
        // The first read of messageType also loads the stored time into lastUpdateTime, so
        // lastUpdateTime stays 0 until messageType is first touched.
        lastUpdateTime = getOldMsgTime(MessageType.valueOf(typeName))
        MessageType.valueOf(typeName)
    }

    //通过设置数据给liveData
    internal val messageListLiveData = MutableLiveData<List<MessageBean>>()

    private var isFirst = true

    private var maxTime: Long = 0

    private var pager = 1

    internal val homeViewModel: HomeViewModel by lazy {
        ViewModelProvider(requireActivity())[HomeViewModel::class.java]
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        //用户id
        UserInfo2.observe(this){
            // Stays null until UserInfo2 emits; requests then send 0 as the id.
            userId = it?.user_id
        }

        requireView().findViewById<RecyclerView>(R.id.messageRecycler)
            .isNestedScrollingEnabled = true
        requireView().findViewById<RecyclerView>(R.id.messageRecycler).layoutManager =
            LinearLayoutManager(requireContext())
        requireView().findViewById<RecyclerView>(R.id.messageRecycler).adapter = messageAdapter

        //预请求，设置数据UI
        messageListLiveData.observe(viewLifecycleOwner) {
            messageAdapter.setData(it)
            // Switches only when list emptiness and the shown child disagree: a non-empty list on
            // the empty view, or an empty list on the recycler, flips the two-child ViewSwitcher.
            if (it.isNotEmpty() xor  (requireView().findViewById<ViewSwitcher>(R.id.messageViewSwitcher).currentView == requireView().findViewById<RecyclerView>(R.id.messageRecycler))) {
                requireView().findViewById<ViewSwitcher>(R.id.messageViewSwitcher).showNext()
            }

            // Takes the first item's time; an empty list leaves maxTime at its previous value.
            it.firstOrNull()?.let { bean ->
                maxTime = bean.lastUpdateTime
            }

            // Before the first onResume this is skipped; onResume makes the call itself.
            if (!isFirst) {
                MessageViewModel.updateOldCount(maxTime)
            }
        }

        initListener()

        //点击页面时，记录最新消息时间并清除新消息数字
        requireView().findViewById<MyFrameLayout>(R.id.myFrameLayout).touchValue.observe(viewLifecycleOwner) {
            // Saves the time seen so far and clears the badge only when touched, not when cleared
            // on pause.
            if (it == true) {
                putMsgTime(lastUpdateTime, messageType)
                if ((newMessage.value ?: 0) > 0){
                    newMessage.value = 0
                }
            }
        }

        refreshUiMessage()
    }

    override fun onResume() {
        super.onResume()
        // Marks the page as touched on resume, except the friends tab's first resume; the check
        // avoids dispatching an unchanged value.
        if ((!isFirst || messageType != MessageType.friends) && requireView().findViewById<MyFrameLayout>(R.id.myFrameLayout).touchValue.value != true) {
            requireView().findViewById<MyFrameLayout>(R.id.myFrameLayout).touchValue.value = true
        }
        isFirst = false

        MessageViewModel.updateOldCount(maxTime)
    }

    override fun onPause() {
        super.onPause()
        // Cleared on pause so later refreshes count new messages instead of storing the time.
        if (requireView().findViewById<MyFrameLayout>(R.id.myFrameLayout).touchValue.value != false) {
            requireView().findViewById<MyFrameLayout>(R.id.myFrameLayout).touchValue.value = false
        }
    }

    private fun initListener() {
        messageAdapter.agreeAction = {bean->
            loadingDialog.show()
            //请求同意
            messageViewModel.requestAgree(userId?:0, bean.id, bean.sendout_user_id, {

                // The bean is updated in place for an immediate row change, then the whole list is
                // reloaded.
                bean.agree()
                loadingDialog.dismiss()
                messageAdapter.itemChange(bean)
                UserInfo2.userInfo?.let { userInfo ->
                    refreshMessage(userInfo.user_id, { }, { })

                    //同时需要刷新界面好友信息
                    homeViewModel.requestFriendData(userId?:0)
                }

            }, {
                loadingDialog.dismiss()

                toast(it)
            })

        }

        messageAdapter.rejectAction = {bean->
            loadingDialog.show()
            //拒绝请求
            messageViewModel.requestReject(userId?:0, bean.id, {
                loadingDialog.dismiss()
                bean.reject()
                messageAdapter.itemChange(bean)

                UserInfo2.userInfo?.let { userInfo ->
                    refreshMessage(userInfo.user_id, { }, { })
                }

            }, {
                loadingDialog.dismiss()
                toast(it)
            })

        }

        requireView().findViewById<SmartRefreshLayout>(R.id.messageRefresh).setOnRefreshListener {
            refreshUiMessage()
        }

        requireView().findViewById<SmartRefreshLayout>(R.id.messageRefresh).setOnLoadMoreListener {
            val userId = UserInfo2.userInfo?.user_id
            // With no logged-in user, load-more ends as failed and the empty view is shown.
            if (userId == null) {
                requireView().findViewById<SmartRefreshLayout>(R.id.messageRefresh).finishLoadMore(false)

                if (requireView().findViewById<ViewSwitcher>(R.id.messageViewSwitcher).currentView == requireView().findViewById<RecyclerView>(R.id.messageRecycler)) {
                    requireView().findViewById<ViewSwitcher>(R.id.messageViewSwitcher).showNext()
                }
            } else {
                // The page number is advanced before the request, and its results are appended to
                // the current list; a failed page is taken back so the next load-more asks for it again.
                pager++
                messageViewModel.requestMessage(
                    messageType,
                    userId,
                    pager,
                    { list ->
                        //追加下一页数据
                        messageListLiveData.value = (messageListLiveData.value ?: emptyList()) + list
                        requireView().findViewById<SmartRefreshLayout>(R.id.messageRefresh).finishLoadMore(true)
                    },
                    {
                        pager--
                        requireView().findViewById<SmartRefreshLayout>(R.id.messageRefresh).finishLoadMore(false)
                        toast(it)
                    }
                )
            }
        }
    }

    private fun refreshUiMessage() {
        val userId = UserInfo2.userInfo?.user_id
        // Same handling as load-more: no user means a failed refresh and the empty view.
        if (userId == null) {
            requireView().findViewById<SmartRefreshLayout>(R.id.messageRefresh).finishRefresh(false)

            if (requireView().findViewById<ViewSwitcher>(R.id.messageViewSwitcher).currentView == requireView().findViewById<RecyclerView>(R.id.messageRecycler)) {
                requireView().findViewById<ViewSwitcher>(R.id.messageViewSwitcher).showNext()
            }
        } else {
            pager = 1
            refreshMessage(userId,
                {
                    requireView().findViewById<SmartRefreshLayout>(R.id.messageRefresh)
                        ?.finishRefresh(true)
                }, {
                    requireView().findViewById<SmartRefreshLayout>(R.id.messageRefresh)
                        ?.finishRefresh(false)

                    toast(it)
                })
        }
    }

    fun refreshMessage(
        userId: Int,
        successAction: (List<MessageBean>) -> Unit,
        failAction: (String) -> Unit
    ) {
        iLog("${messageType.label},请求")
        // Every full refresh restarts paging, including the one after agree or reject.
        pager = 1
        messageViewModel.requestMessage(messageType, userId, pager, {
            //给列表赋值
            messageListLiveData.value = it
            successAction(it)
            //数据刷新完成直接直接计算新消息数量
            val maxTime = it.maxOfOrNull { item -> item.lastUpdateTime }
            val oldTime = getOldMsgTime(messageType)
            if (maxTime != null) {
                // While the page is touched, store the newest time at once so nothing counts as
                // new. Otherwise count newer items: oldTime 100 and times [150, 120, 90] give 2,
                // and lastUpdateTime becomes 150 for the touch handler to store.
                if (requireView().findViewById<MyFrameLayout>(R.id.myFrameLayout).touchValue.value == true) {
                    //还存活着，就更新为最新
                    putMsgTime(maxTime, messageType)
                } else {
                    newMessage.value = it.count { item -> item.lastUpdateTime > oldTime }
                    lastUpdateTime = maxTime
                }
            } else {
                newMessage.value = 0
            }

        }, {
            // On failure the list and badge are both cleared, which switches to the empty view.
            newMessage.value = 0
            messageListLiveData.value = emptyList()

            failAction(it)
        })

    }

    enum class MessageType(val label: String, val id: Int) {
        all("全部", -1),
        friends("好友申请", 1),
        urgent("紧急消息", 2),
        didian("地点提醒", 4),
        sys("系统消息", 3);
    }
}
