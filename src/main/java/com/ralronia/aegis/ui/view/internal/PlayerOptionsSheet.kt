/*
 * Shows a list of player options in a bottom sheet and reports the tapped row. The factory packs a
 * view type, an optional selected index and the item list into the fragment arguments.
 * onViewCreated reads them back and builds the adapter. The sheet's view type picks how each row
 * is drawn: 1 for speeds, 2 for chapters, 3 for audio tracks, 6 for video qualities, and 4 or 5
 * for caption languages. A tap sends the item, its position and the view type to the
 * PlaybackListener, then closes the sheet.
 */
package com.ralronia.aegis.ui.view.internal

import android.app.Dialog
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.R as MaterialR
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.ralronia.aegis.R
import com.ralronia.aegis.core.binding.OptionsSheetBinding
import com.ralronia.aegis.core.binding.SimpleItemBinding
import com.ralronia.aegis.core.controls.PlaybackListener
import com.ralronia.aegis.core.network.DrmHelper
import com.ralronia.aegis.media.Chapter
import com.ralronia.aegis.ui.view.internal.VdoPlayerBaseControlView.TrackHolder

/**
 * PlayerOptionsSheet is a `BottomSheetDialogFragment` that displays video player related options.
 */
class PlayerOptionsSheet : BottomSheetDialogFragment() {

    companion object Factory {
        /**
         * The values go into the arguments bundle rather than fields, so they are still there when
         * the fragment is recreated. The list is stored as Serializable, so its elements must be
         * serializable too.
         */
        fun newInstance(viewType: Int, args: String?, items: ArrayList<*>): PlayerOptionsSheet {
            return PlayerOptionsSheet().apply {
                arguments = Bundle().apply {
                    putInt("view_type", viewType)
                    putString("args", args)
                    putSerializable("list", items)
                }
            }
        }
    }

    private var _binding: OptionsSheetBinding? = null
    /**
     * Only valid between onCreateView and onDestroyView; reading it outside that window throws.
     */
    private val binding get() = _binding!!
    private var recyclerView: RecyclerView? = null

    // Arguments
    private var viewType: Int? = null
    /**
     * Position of the currently selected entry, written as decimal text, for example "2". When it
     * is null, no selection marker is touched.
     */
    private var args: String? = null
    private var items: ArrayList<*>? = null

    /**
     * Not kept in the arguments, so after the fragment is recreated it stays null until
     * setActionCallBack is called again. Until then, taps only dismiss the sheet.
     */
    private var actionCallback: PlaybackListener? = null

    fun setActionCallBack(actionCallBack: PlaybackListener) {
        actionCallback = actionCallBack
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Starts collapsed; onStart then expands it once the view is attached.
        return BottomSheetDialog(requireContext(), theme).apply {
            behavior.state = BottomSheetBehavior.STATE_COLLAPSED
            // Adjust width of the sheet if in landscape mode
            if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                val sheet = this@PlayerOptionsSheet
                // Width is set on show, after the dialog views exist, so findViewById can find the
                // bottom sheet container.
                setOnShowListener { dialog ->
                    val bottomSheetDialog = dialog as BottomSheetDialog
                    val bottomSheet: View? =
                        bottomSheetDialog.findViewById(MaterialR.id.design_bottom_sheet)
                    bottomSheet?.let { sheetView ->
                        val layoutParams = sheetView.layoutParams
                        // The sheet takes 60% of the screen width, so a 1920 px wide landscape
                        // screen gives a 1152 px sheet.
                        layoutParams.width = (sheet.resources.displayMetrics.widthPixels * 0.6).toInt()
                        sheetView.layoutParams = layoutParams
                    }
                }
            }
        }
    }

    /**
     * onCreateDialog reads this through `theme`, so the dialog gets this style.
     */
    override fun getTheme(): Int {
        return R.style.VdoBottomSheetTheme
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        _binding = OptionsSheetBinding.inflate(inflater, container, false)
        // Copies the activity's layout direction, so the sheet is mirrored the same way as the
        // screen for right-to-left locales.
        val layoutDirection = requireActivity().window.decorView.layoutDirection
        binding.root.setBackgroundResource(R.drawable.vdo_sheet_background)
        binding.root.layoutDirection = layoutDirection
        return binding.root
    }

    /**
     * Drops the binding, the adapter and the callback so that nothing holds on to the destroyed
     * view hierarchy.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
        recyclerView?.adapter = null
        recyclerView = null
        actionCallback = null
    }

    override fun onStart() {
        super.onStart()
        // The fragment's root view sits inside the bottom sheet container, so its parent is the
        // view that carries the behavior.
        val bottomSheet = requireView().parent as View
        val behavior: BottomSheetBehavior<View> = BottomSheetBehavior.from(bottomSheet)
        // Runs on every start, so the sheet reopens expanded. Making it hideable lets a downward
        // drag close it.
        behavior.state = BottomSheetBehavior.STATE_EXPANDED
        behavior.isHideable = true
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Get the arguments
        viewType = arguments?.getInt("view_type")
        args = arguments?.getString("args")
        items = arguments?.getSerializable("list") as ArrayList<*>

        // Prepare and attach adapter for the RecyclerView
        recyclerView = view.findViewById(R.id.A)
        recyclerView?.layoutManager = LinearLayoutManager(context)
        // The adapter keeps the same list that was read from the arguments, and the view holder
        // looks items up in that list too.
        recyclerView?.adapter = OptionsAdapter(items)
    }

    inner class OptionViewHolder(binding: SimpleItemBinding) : RecyclerView.ViewHolder(binding.root),
        View.OnClickListener {
        val title = binding.title
        val icon = binding.icon
        init {
            itemView.setOnClickListener(this)
        }

        /**
         * Position and item both come from bindingAdapterPosition, so the reported item always
         * matches the row that was tapped.
         */
        override fun onClick(v: View) {
            actionCallback?.onEvent(
                items?.get(bindingAdapterPosition),
                bindingAdapterPosition,
                viewType
            )
            dismiss()
        }
    }

    inner class OptionsAdapter(private val options: ArrayList<*>?) :
        RecyclerView.Adapter<OptionViewHolder>() {

        /**
         * Here the viewType parameter is the adapter's own item type and hides the sheet's field.
         * onBindViewHolder uses the sheet's field instead.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OptionViewHolder {
            val binding = SimpleItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            return OptionViewHolder(binding)
        }

        override fun onBindViewHolder(holder: OptionViewHolder, position: Int) {
            when (viewType) {
                1 -> {
                    @Suppress("UNCHECKED_CAST")
                    val speeds = options as ArrayList<Float>
                    val capText: String =
                        if ((speeds[position] * 10).toInt().mod(10) != 0) {
                            String.format("%sx", speeds[position])
                        } else {
                            String.format("%sx", speeds[position].toInt())
                        }
                    holder.title.text = capText
                    // With no selection, the icon keeps whatever visibility the layout gave it.
                    if (args != null) {
                        // Compares values, not positions, so every row with the same speed as the
                        // one at the args position gets the marker.
                        if (speeds[position] == speeds[args!!.toInt()]) {
                            holder.icon.visibility = View.VISIBLE
                        } else {
                            holder.icon.visibility = View.INVISIBLE
                        }
                    }
                }

                2 -> {
                    // Rows read as "title • start time", with the start time formatted by
                    // DrmHelper.formatDuration.
                    val chapters = options?.filterIsInstance<Chapter>() as ArrayList<Chapter>
                    holder.title.text = String.format(
                        "%s \u2022 %s ",
                        chapters[position].title,
                        DrmHelper.formatDuration(chapters[position].startTime)
                    )
                    holder.icon.setImageResource(R.drawable.vdo_chapter)
                }

                3 -> {
                    // The row label is the track holder's toString; the marker follows the same
                    // value-based check as the speed list.
                    val audios = options?.filterIsInstance<TrackHolder>() as ArrayList<TrackHolder>
                    holder.title.text = audios[position].toString()
                    if (args != null) {
                        if (audios[position] == audios[args!!.toInt()]) {
                            holder.icon.visibility = View.VISIBLE
                        } else {
                            holder.icon.visibility = View.INVISIBLE
                        }
                    }
                }

                6 -> {
                    // Video qualities use the same labelling and selection marker as audio tracks.
                    val videoQualities = options?.filterIsInstance<TrackHolder>() as ArrayList<TrackHolder>
                    holder.title.text = videoQualities[position].toString()
                    if (args != null) {
                        if (videoQualities[position] == videoQualities[args!!.toInt()]) {
                            holder.icon.visibility = View.VISIBLE
                        } else {
                            holder.icon.visibility = View.INVISIBLE
                        }
                    }
                }

                // Both caption types show the language name localized by DrmHelper and a check
                // mark from iconRes.
                4, 5 -> {
                    val captions = options?.filterIsInstance<String>() as ArrayList<String>
                    holder.title.text = DrmHelper.localizedName(context!!, captions[position])
                    holder.icon.setImageResource(iconRes(captions[position]))
                }
            }
        }

        /** The check mark for the selected caption language (the entry at args), else no icon. */
        private fun iconRes(language: String): Int {
            // If args is not a number or is out of range, selected is null and no row gets the
            // check mark.
            val selected = args?.toIntOrNull()?.let { options?.getOrNull(it) }
            return if (language == selected) R.drawable.vdo_check else 0
        }

        override fun getItemCount(): Int {
            // Counts the raw list, so an empty or missing list shows no rows.
            return options?.size ?: 0
        }

    }

}
