/*
 * Implements a vertical RecyclerView side menu that widens when focus enters it, narrows when
 * focus leaves, and keeps one entry selected. setData builds the rows: a logo row first, then one
 * data holder per Item. A global focus listener drives the behaviour: moving between rows
 * reselects the focused row, entering from outside expands the menu and refocuses the selected
 * row, and leaving collapses it. onSelect updates the isSelected flags, refreshes visible holders
 * and reports the new menuId through onChange, while clicks report through onItemClick.
 */
package com.obsatec.android.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.core.view.children
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import android.animation.ObjectAnimator
import android.view.animation.AccelerateDecelerateInterpolator
import com.obsatec.android.R
import com.obsatec.android.activity.MainActivityTV
import com.obsatec.android.adapters.RecyclerViewAdapter2
import com.obsatec.android.data_holder.LeftMenuDataHolder
import com.obsatec.android.data_holder.LeftMenuLogoDataHolder
import com.obsatec.android.utils.FloatAnimation
import com.calvotor.common_lib.utils.extensions.baseContext
import com.calvotor.common_lib.utils.extensions.leftMenuAnimationDuration

class LeftMenuView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RecyclerView(context, attrs, defStyleAttr) {

    companion object {

        /** Считается, что он всегда будет 1 */
        fun instance(context: Context): LeftMenuView? {
            // Reaches the menu through the activity behind context.baseContext, and returns null
            // when that is not a MainActivityTV.
            return (context.baseContext as? MainActivityTV)?.leftMenu
        }

        /**
         * Shared by every instance; while false, the focus listener ignores all focus changes.
         */
        var allowedFocusHandler = true

        /**
         * Walks up the parent chain from view and returns true once it reaches the menu itself;
         * returns false for a null view, a missing menu, or when a parent is not a View.
         */
        fun isView(context: Context, view: View?): Boolean {
            val leftMenu = instance(context) ?: return false
            var v = view ?: return false
            while (true) {
                if (v == leftMenu)
                    return true
                v = v.parent as? View ?: break
            }
            return false
        }
    }

    data class Item(
        val selectedIconId: Int,
        val unselectedIconId: Int,
        val textId: Int? = null,
        val text: String? = null,
        val menuId: Int
    )

    interface OnChangeListener {
        fun onChange(id: Int)
    }

    interface OnItemClickListener {
        fun onClick(id: Int)
    }

    var onChange: OnChangeListener? = null
    var onItemClick: OnItemClickListener? = null

    /**
     * Written only when the width animation ends: true if the final progress was above 0.5.
     */
    private var expanded = true

    init {
        setBackgroundResource(R.color.drawer_bg)
        layoutManager = LinearLayoutManager(context)
        // Cases are chosen by ownership, and isOwned treats a null view as owned.
        viewTreeObserver.addOnGlobalFocusChangeListener { oldFocus, newFocus ->
            if (!allowedFocusHandler) return@addOnGlobalFocusChangeListener
            if (newFocus == null) return@addOnGlobalFocusChangeListener
            if (isOwned(oldFocus) && isOwned(newFocus)) {
                // When focus appears in the menu with no previous focus, it is handed to the
                // current fragment's view after 100 ms instead of staying here.
                if (oldFocus == null) {
                    postDelayed({
                        (context as? MainActivityTV)?.currentFragment?.view?.requestFocus()
                    }, 100L)
                } else {
                    // Moving focus between menu rows makes the newly focused row the selected one.
                    getIndex(newFocus)?.let { onSelect(it) }
                }
            } else if (!isOwned(oldFocus) && isOwned(newFocus)) {
                // On entry, the selected row is preferred, else the first menu row (index 1, after
                // the logo at 0); with no menu rows nothing is focused, though expansion has
                // already started.
                expand()
                // Отобразить selectedItem и сфокусироваться на нём
                val index = datas
                    ?.withIndex()
                    ?.find { (it.value as? LeftMenuDataHolder)?.isSelected == true }
                    ?.index
                    ?: datas
                        ?.withIndex()
                        ?.find { it.value is LeftMenuDataHolder }
                        ?.index
                    ?: return@addOnGlobalFocusChangeListener
                // Only a row currently laid out has a holder; for an offscreen row nothing is
                // focused.
                val holder = findLeftMenuViewHolderAt(index)
                if (holder != null) {
                    // The focus request and selection run in a later message, not inside this
                    // focus callback.
                    holder.itemView.post {
                        holder.itemView.requestFocus()
                        holder.dataHolder?.let {
                            if (!it.isSelected) onSelect(it.index)
                        }
                    }
                }
            } else if (isOwned(oldFocus) && !isOwned(newFocus) && newFocus != this) {
                // Collapses only when focus goes outside the menu; focus landing on the
                // RecyclerView itself keeps it open.
                collapse()
            }
        }
    }

    fun setData(items: List<Item>) {
        this.adapter = RecyclerViewAdapter2().apply {
            val data = ArrayList<RecyclerViewAdapter2.DataHolder>()
            data.add(LeftMenuLogoDataHolder())
            items.forEach {
                // Taking data.size before adding gives each holder its adapter position as index:
                // the first item gets 1, the second 2, which findViewHolderForAdapterPosition
                // relies on.
                data.add(LeftMenuDataHolder(data.size, it) { item: Item ->
                    this@LeftMenuView.onItemClick?.onClick(item.menuId)
                })
            }
            setData(data)
        }
    }

    private fun onSelect(index: Int) {
        // Leaves only the holder matching index selected; for example, onSelect(2) clears 1, sets
        // 2 and fires onChange once, but fires nothing if 2 was already selected or no holder has
        // that index.
        val datas = datas?.filterIsInstance<LeftMenuDataHolder>() ?: return
        datas.forEach {
            val isSelected = it.index == index
            if (it.isSelected != isSelected) {
                it.isSelected = isSelected
                // Returns null for rows not laid out, so only visible rows are refreshed here.
                findLeftMenuViewHolderAt(it.index)?.setFocusState() // Изменить состояние

                if (isSelected) {
                    onChange?.onChange(it.item.menuId) // Сообщить о смене состояния
                }
            }
        }
    }

    /**
     * Animates a 0 to 1 progress; width is interpolated between the min and max dimensions, for
     * example min 80 and max 300 at 0.5 gives 190 px.
     */
    private val expandAnimation = object : FloatAnimation(1f, 1f) {
        override fun animatorInit(objectAnimator: ObjectAnimator) {
            objectAnimator.interpolator = AccelerateDecelerateInterpolator()
            objectAnimator.duration = context.leftMenuAnimationDuration
        }

        override fun setAnimation(value: Float) {
            super.setAnimation(value)
            val layoutParams = layoutParams
            val maxWidth = context.resources.getDimension(R.dimen.left_menu_max_width)
            val minWidth = context.resources.getDimension(R.dimen.left_menu_min_width)
            layoutParams.width = (minWidth + (maxWidth - minWidth) * value).toInt()
            this@LeftMenuView.layoutParams = layoutParams
        }

        override fun onAnimationEnd() {
            expanded = mValue > 0.5f
        }
    }

    private fun expand() {
        expandAnimation.start(expandAnimation.animation, 1f)
        // Only attached child rows are told to expand or collapse.
        children.forEach {
            (findContainingViewHolder(it) as? LeftMenuLogoDataHolder.ViewHolder)?.expand()
            (findContainingViewHolder(it) as? LeftMenuDataHolder.ViewHolder)?.expand()
        }
    }

    private fun collapse() {
        expandAnimation.start(expandAnimation.animation, 0f)
        children.forEach {
            (findContainingViewHolder(it) as? LeftMenuLogoDataHolder.ViewHolder)?.collapse()
            (findContainingViewHolder(it) as? LeftMenuDataHolder.ViewHolder)?.collapse()
        }
    }

    private fun findLeftMenuViewHolderAt(index: Int) =
        findViewHolderForAdapterPosition(index) as? LeftMenuDataHolder.ViewHolder

    /**
     * Null when no RecyclerViewAdapter2 is set, as before setData.
     */
    private val datas: List<RecyclerViewAdapter2.DataHolder>?
        get() = (adapter as? RecyclerViewAdapter2)?.data

    private fun isOwned(view: View?): Boolean {
        // Counts only direct children, not deeper descendants, and not the menu itself.
        return view == null || view.parent == this
    }

    private fun getIndex(view: View): Int? {
        // Null for the logo row or a view outside any menu row holder.
        return (findContainingViewHolder(view) as? LeftMenuDataHolder.ViewHolder)?.dataHolder?.index
    }

}
