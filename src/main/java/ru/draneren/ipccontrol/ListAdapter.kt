/*
 * Binds the rows of one configurable list to a RecyclerView and turns taps and removals into
 * actions. The adapter first finds which frame and list in the shared aFrames table it serves, by
 * matching the RecyclerView's id against each list's iListUniqueID; all row sizes, fonts, colours
 * and selection state are then read from that list entry. onCreateViewHolder sizes each new row
 * and installs a click handler that moves the selection and then toggles a group, runs the row's
 * command after a short delay, or sends the row's fields to the matching sockets. onBindViewHolder
 * styles both labels by selection and title state, and loads row images on background threads: it
 * caches the bitmap on the row and posts the result back to the UI thread. fnRemoveItem reports a
 * deleted row to the sockets, removes it from the shown rows, shifts the selection and copies the
 * shown rows into the stored rows.
 */
package ru.draneren.ipccontrol

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.graphics.drawable.toBitmap
import androidx.recyclerview.widget.RecyclerView
import java.io.InputStream
import java.net.SocketTimeoutException
import java.net.URL
import java.net.URLConnection
import kotlin.concurrent.thread

/**
 * dataSource supplies the visible text and the item count. Per-row command, group and image state
 * come from aListRowsToShow of the resolved list at the same position, so both lists must hold the
 * same rows in the same order.
 */
class ListAdapter(
    private val dataSource: MutableList<ListObject.ListRowStruct>
) : RecyclerView.Adapter<ListAdapter.ListViewHolder>() {
    /**
     * Index into aFrames of the frame that owns this list. It is -1 until setFrameAndListNumber
     * finds a match, and while it is -1 rows are neither sized on creation nor bound.
     */
    var iRecyclerViewFrame: Int = -1
    /**
     * Index into that frame's aLists. It is resolved together with iRecyclerViewFrame, and every
     * lookup in this adapter uses the two indices as a pair.
     */
    var iRecyclerViewList: Int = -1

    /**
     * Looks up the row's image and its two labels once, when the row layout is inflated, so later
     * binds can reuse the views.
     */
    class ListViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        var imgRow: ImageView = itemView.findViewById(R.id.imgRow)
        var lblText: TextView = itemView.findViewById(R.id.lblText)
        var lblDetail: TextView = itemView.findViewById(R.id.lblDetail)
        /**
         * Position this holder was last bound to. Background image loads compare it with the
         * position they started for, and they drop their result if the holder has since been
         * rebound to another row.
         */
        var iUniqueID: Int = 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ListViewHolder {
        // Inflates with the parent but does not attach the view, so RecyclerView can add it itself
        // and the parent's layout params still apply.
        val view = LayoutInflater.from(appContext).inflate(R.layout.list_row, parent, false)
        val holder = ListViewHolder(view)
        try {
            // Only the first created holder does the lookup, because setFrameAndListNumber returns
            // at once after both indices are set. parent.id is the RecyclerView's view id, and it
            // is compared with each list's iListUniqueID.
            setFrameAndListNumber(parent.id)
            if (iRecyclerViewFrame != -1 && iRecyclerViewList != -1) {
                val fVerticalPadding = aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].fVerticalPadding
                // Every row gets the list's fixed pixel height. Binding never changes it again, so
                // rows in one list share one height.
                holder.itemView.layoutParams.height = aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].fRowHeight.toInt()
                // When bCutRowLength is true, both labels stay on one line instead of wrapping to
                // a taller text block.
                holder.lblText.isSingleLine = aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].bCutRowLength
                holder.lblDetail.isSingleLine = aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].bCutRowLength
                // The image is as tall as the row minus the vertical padding. For example,
                // fRowHeight 120 and fVerticalPadding 20 give an image height of 100.
                holder.imgRow.layoutParams.height = aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].fRowHeight.toInt() - fVerticalPadding.toInt()
                // Example: with fRowWidth 0 and fRowHeight 120 the image is 120 wide; with
                // fRowWidth 200 it is 200 wide, whatever the height.
                if (aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].fRowWidth == 0F) {
                    holder.imgRow.layoutParams.width = aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].fRowHeight.toInt()
                } else {
                    holder.imgRow.layoutParams.width = aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].fRowWidth.toInt()
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // From API 29, this keeps the system's forced dark mode from recolouring row
                    // images.
                    holder.imgRow.isForceDarkAllowed = false
                }
                // Example: fVerticalPadding 20 gives 10 px of top, right and bottom padding and
                // none on the left, and maxHeight caps the image at the full row height. Zero or
                // negative padding resets all sides to 0.
                if (fVerticalPadding > 0F) {
                    holder.imgRow.maxHeight = aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].fRowHeight.toInt()
                    holder.imgRow.setPadding(0, (fVerticalPadding / 2).toInt(), (fVerticalPadding / 2).toInt(), (fVerticalPadding / 2).toInt())
                } else {
                    holder.imgRow.setPadding(0, 0, 0, 0)
                }
                holder.itemView.refreshDrawableState()
            }

            // The listener is attached once per holder. It reads holder.adapterPosition when the
            // tap happens, so it still picks the right row after the holder is recycled for
            // another position.
            holder.itemView.setOnClickListener {
                fnRestoreScreenBrightness()
                try {
                    // Records this list's frame layer as the current one before the selection is
                    // handled, so the layer is updated even for taps on empty space.
                    iCurrentFrameLayerID = aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].iFrameLayer
                    if (iRecyclerViewFrame != -1 && iRecyclerViewList != -1) {
                        // The previous selection is saved so that its row can be repainted without
                        // highlight, and so a group toggle below can tell which group was open.
                        val iSelectedItem = aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].iSelectedItem
                        // The first visible position is taken before any group is hidden or shown.
                        // It is sent to sockets as a 1-based number.
                        val iFirstVisibleItemPosition = aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].oLayoutManager.findFirstVisibleItemPosition()
                        // A holder that is no longer bound has NO_POSITION, and that is stored as
                        // -1, meaning no selection.
                        aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].iSelectedItem = if(holder.adapterPosition != RecyclerView.NO_POSITION) holder.adapterPosition else -1
                        // Both rows are rebound on the UI thread: the old one loses the selection
                        // style and the new one gains it. The old row is skipped when there was no
                        // earlier selection.
                        appContext.runOnUiThread(Runnable {
                            if (iSelectedItem != -1) notifyItemChanged(iSelectedItem)
                            notifyItemChanged(aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].iSelectedItem)
                        })

                        //Если клик по пустому пространству листа, то игнорируем
                        if (aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].iSelectedItem < 0 || aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].iSelectedItem >= aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].aListRowsToShow.count())
                            return@setOnClickListener

                        // Lists loaded from XML act on the tap locally. Every other list only
                        // reports the chosen row to its sockets.
                        if (aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].bListFromXML) {
                            //Если список из XML, то выполняем команду
                            if (aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].aListRowsToShow[aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].iSelectedItem].sCommand == "TITLE") {
                                //Если выбран заголовок группы, то разворачиваем или сворачиваем группу
                                val iGroup = aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].aListRowsToShow[aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].iSelectedItem].iGroup
                                if (aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].fnIsAnyRowOfGroupOnScreen(iGroup)) {
                                    //Элементы группы видны, поэтому скрываем их
                                    aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].fnHideJsonListElements(iGroup)
                                } else {
                                    //Если нельзя раскрывать несколько групп, то скрываем группу ранее выбранной строки
                                    if (!aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].bExpandElements) {
                                        // iSelectedItem here is the selection from before this
                                        // tap. It is range-checked because it may be -1 or may
                                        // point beyond the rows now shown.
                                        if(iSelectedItem >= 0 && iSelectedItem < aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].aListRowsToShow.count()) {
                                            val iGroupSelItem = aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].aListRowsToShow[iSelectedItem].iGroup
                                            if (aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].fnIsAnyRowOfGroupOnScreen(iGroupSelItem)) {
                                                //Элементы группы видны, поэтому скрываем их
                                                aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].fnHideJsonListElements(iGroupSelItem)
                                                // The clicked row's index was read before the other
                                                // group's rows were hidden. So the selection is
                                                // replaced by what fnGetNewSelectedItem returns for
                                                // the clicked group, and then that group is shown.
                                                aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].iSelectedItem = aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].fnGetNewSelectedItem(iGroup)
                                            }
                                        }
                                    }
                                    //Раскрываем листы, если они еще не раскрыты
                                    aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].fnShowJsonListElements(iGroup)
                                }
                            } else {
                                //Выполняем команду
                                Handler(Looper.getMainLooper()).postDelayed({
                                    // This runs 50 ms later, so the frame, list and selected index
                                    // are checked again in case they changed. The command comes
                                    // from the row selected at run time, not at tap time, so a
                                    // second tap within the delay wins.
                                    if (iRecyclerViewFrame < aFrames.size && iRecyclerViewList < aFrames[iRecyclerViewFrame].aLists.size && aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].iSelectedItem < aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].aListRowsToShow.count())
                                        fnCmdExecute(aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].aListRowsToShow[aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].iSelectedItem].sCommand)
                                }, 50)
                            }
                        } else {
                            //Если список получаем из сокета, то посылаем cmdSelected вместе со значениями строки
                            for (i in aListSockets.indices) {
                                // The row is sent to every socket whose iSocketNum equals this
                                // list's iListUniqueID. If none match, nothing is sent.
                                if (aListSockets[i].iSocketNum == aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].iListUniqueID)
                                    // Fields are joined with '|' and end with the first visible
                                    // position plus one. For example, if the first visible
                                    // position is 2, the message ends in "|3".
                                    aListSockets[i].send(aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].aListRowsToShow[aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].iSelectedItem].sCommand + '|'
                                            + aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].aListRowsToShow[aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].iSelectedItem].sSelect + '|'
                                            + aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].aListRowsToShow[aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].iSelectedItem].sText + '|'
                                            + aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].aListRowsToShow[aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].iSelectedItem].sDetail + '|'
                                            + aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].aListRowsToShow[aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].iSelectedItem].sImagePath + '|'
                                            + (iFirstVisibleItemPosition + 1))
                            }
                        }
                    }
                } catch (e: Exception) {
                    // Any failure inside the tap handler is logged and the tap is dropped. The
                    // selection change made before the failure stays in place.
                    Log.e("IPC ---", "onCreateViewHolder: setOnClickListener --- \n$e")
                }
            }
        } catch (e: Exception) {
            // If sizing fails, the failure is logged and the holder is still returned, with its
            // inflated default sizes.
            Log.e("IPC ---", "onCreateViewHolder: error --- \n$e")
        }
        return holder
    }

    override fun onBindViewHolder(holder: ListViewHolder, iPosition: Int) {
        // Returns early when the list was never resolved or the position is outside dataSource. In
        // that case the recycled holder keeps whatever it showed before.
        if (iRecyclerViewFrame == -1 || iRecyclerViewList == -1 || iRecyclerViewList >= aFrames[iRecyclerViewFrame].aLists.count() || iPosition < 0 || iPosition >= dataSource.count())
            return
        // This stamp is set before any image work starts, so loads started by earlier binds of
        // this holder fail the check against their own position.
        holder.iUniqueID = iPosition
        try {
            // These are declared outside the inner try so that the image and layout steps below
            // still run, with empty values, if styling throws before they are set.
            var sDetail = ""
            var sImagePath = ""
            try {
                //------------------------ Обновление размеров и стайлов текста -----------------------------
                val sText = dataSource[iPosition].sText.replace("_", " ")
                sDetail = dataSource[iPosition].sDetail.replace("_", " ")
                sImagePath = dataSource[iPosition].sImagePath
                holder.lblText.text = sText
                holder.lblDetail.text = sDetail
                // Four styles are possible: selected title, selected ordinary row, unselected
                // title and unselected ordinary row. A title is a row whose command is "TITLE".
                if (aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].iSelectedItem == iPosition) {
                    //Выбранная позиция
                    if (aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].aListRowsToShow[iPosition].sCommand == "TITLE") {
                        //Если выделенная позиция заголовок группы, то как заголовок настраиваем
                        if (aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].iTitleStyle == -1) {
                            // A style value of -1 means the typeface is applied as it is. Any
                            // other value is passed as the style argument.
                            holder.lblText.setTypeface(aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].tfTitle)
                        } else {
                            holder.lblText.setTypeface(
                                aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].tfTitle,
                                aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].iTitleStyle
                            )
                        }
                        // Sizes are raw pixels (COMPLEX_UNIT_PX), so the system font scale does
                        // not change them.
                        holder.lblText.setTextSize(
                            TypedValue.COMPLEX_UNIT_PX,
                            aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].fTitleSize
                        )
                        // The low byte is red, the next byte green and the third byte blue, and
                        // the result is always opaque. For example, 0x0000FF gives pure red and
                        // 0xFF0000 gives pure blue.
                        holder.lblText.setTextColor(
                            Color.rgb(
                                (aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].iColorTitleSelection shr 0) and 0xfF,
                                (aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].iColorTitleSelection shr 8) and 0xfF,
                                (aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].iColorTitleSelection shr 16) and 0xfF
                            )
                        )
                        //Detail тоже настраиваем как заголовок
                        if (aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].iTitleStyle == -1) {
                            holder.lblDetail.setTypeface(aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].tfTitle)
                        } else {
                            holder.lblDetail.setTypeface(
                                aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].tfTitle,
                                aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].iTitleStyle
                            )
                        }
                        holder.lblDetail.setTextSize(
                            TypedValue.COMPLEX_UNIT_PX,
                            aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].fTitleSize
                        )
                        holder.lblDetail.setTextColor(
                            Color.rgb(
                                (aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].iColorTitleSelection shr 0) and 0xfF,
                                (aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].iColorTitleSelection shr 8) and 0xfF,
                                (aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].iColorTitleSelection shr 16) and 0xfF
                            )
                        )

                        //Если задан цвет фона, тогда устанавливаем его
                        if (aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].iColorTitleSelectionBackground > -1 && aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].iColorTitleSelectionBackground != 1) {
                            // A background is painted only when the value is above -1 and is not
                            // exactly 1. Otherwise the selected title row is transparent.
                            holder.itemView.setBackgroundColor(
                                Color.rgb(
                                    (aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].iColorTitleSelectionBackground shr 0) and 0xfF,
                                    (aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].iColorTitleSelectionBackground shr 8) and 0xfF,
                                    (aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].iColorTitleSelectionBackground shr 16) and 0xfF
                                )
                            )
                        } else holder.itemView.setBackgroundColor(Color.TRANSPARENT)
                    } else {
                        // A selected ordinary row uses the text and detail typefaces and sizes
                        // with the selection colours, unpacked in the same byte order as the title
                        // colours.
                        if (aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].iTextStyle == -1) {
                            holder.lblText.setTypeface(aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].tfText)
                        } else {
                            holder.lblText.setTypeface(
                                aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].tfText,
                                aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].iTextStyle
                            )
                        }
                        holder.lblText.setTextSize(
                            TypedValue.COMPLEX_UNIT_PX,
                            aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].fSize
                        )
                        holder.lblText.setTextColor(
                            Color.rgb(
                                (aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].iColorTextSelection shr 0) and 0xfF,
                                (aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].iColorTextSelection shr 8) and 0xfF,
                                (aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].iColorTextSelection shr 16) and 0xfF
                            )
                        )
                        if (aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].iDetailStyle == -1) {
                            holder.lblDetail.setTypeface(aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].tfDetail)
                        } else {
                            holder.lblDetail.setTypeface(
                                aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].tfDetail,
                                aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].iDetailStyle
                            )
                        }
                        holder.lblDetail.setTextSize(
                            TypedValue.COMPLEX_UNIT_PX,
                            aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].fDetailSize
                        )
                        holder.lblDetail.setTextColor(
                            Color.rgb(
                                (aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].iColorDetailSelection shr 0) and 0xfF,
                                (aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].iColorDetailSelection shr 8) and 0xfF,
                                (aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].iColorDetailSelection shr 16) and 0xfF
                            )
                        )
                        //Если задан цвет фона, тогда устанавливаем его
                        if (aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].iColorSelectionBackground > -1 && aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].iColorSelectionBackground != 1) {
                            // This follows the same rule as titles: iColorSelectionBackground must
                            // be above -1 and not 1, or the row stays transparent.
                            holder.itemView.setBackgroundColor(
                                Color.rgb(
                                    (aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].iColorSelectionBackground shr 0) and 0xfF,
                                    (aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].iColorSelectionBackground shr 8) and 0xfF,
                                    (aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].iColorSelectionBackground shr 16) and 0xfF
                                )
                            )
                        } else holder.itemView.setBackgroundColor(Color.TRANSPARENT)
                    }
                } else {
                    //Не выбранная позиция
                    if (aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].aListRowsToShow[iPosition].sCommand == "TITLE") {
                        //Если невыделенная позиция заголовок группы, то как заголовок настраиваем
                        if (aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].iTitleStyle == -1) {
                            // An unselected title uses the same title typeface and size as a
                            // selected one. Only the colour changes, to iColorTitle, for both
                            // labels.
                            holder.lblText.setTypeface(aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].tfTitle)
                        } else {
                            holder.lblText.setTypeface(
                                aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].tfTitle,
                                aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].iTitleStyle
                            )
                        }
                        holder.lblText.setTextSize(
                            TypedValue.COMPLEX_UNIT_PX,
                            aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].fTitleSize
                        )
                        holder.lblText.setTextColor(
                            Color.rgb(
                                (aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].iColorTitle shr 0) and 0xfF,
                                (aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].iColorTitle shr 8) and 0xfF,
                                (aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].iColorTitle shr 16) and 0xfF
                            )
                        )
                        //Detail тоже настраиваем как заголовок
                        if (aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].iTitleStyle == -1) {
                            holder.lblDetail.setTypeface(aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].tfTitle)
                        } else {
                            holder.lblDetail.setTypeface(
                                aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].tfTitle,
                                aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].iTitleStyle
                            )
                        }
                        holder.lblDetail.setTextSize(
                            TypedValue.COMPLEX_UNIT_PX,
                            aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].fTitleSize
                        )
                        holder.lblDetail.setTextColor(
                            Color.rgb(
                                (aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].iColorTitle shr 0) and 0xfF,
                                (aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].iColorTitle shr 8) and 0xfF,
                                (aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].iColorTitle shr 16) and 0xfF
                            )
                        )
                    } else {
                        if (aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].iTextStyle == -1) {
                            // An unselected ordinary row uses iColorText and iColorDetail,
                            // unpacked with red in the low byte.
                            holder.lblText.setTypeface(aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].tfText)
                        } else {
                            holder.lblText.setTypeface(
                                aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].tfText,
                                aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].iTextStyle
                            )
                        }
                        holder.lblText.setTextSize(
                            TypedValue.COMPLEX_UNIT_PX,
                            aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].fSize
                        )
                        holder.lblText.setTextColor(
                            Color.rgb(
                                (aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].iColorText shr 0) and 0xfF,
                                (aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].iColorText shr 8) and 0xfF,
                                (aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].iColorText shr 16) and 0xfF
                            )
                        )
                        if (aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].iDetailStyle == -1) {
                            holder.lblDetail.setTypeface(aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].tfDetail)
                        } else {
                            holder.lblDetail.setTypeface(
                                aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].tfDetail,
                                aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].iDetailStyle
                            )
                        }
                        holder.lblDetail.setTextSize(
                            TypedValue.COMPLEX_UNIT_PX,
                            aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].fDetailSize
                        )
                        holder.lblDetail.setTextColor(
                            Color.rgb(
                                (aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].iColorDetail shr 0) and 0xfF,
                                (aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].iColorDetail shr 8) and 0xfF,
                                (aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].iColorDetail shr 16) and 0xfF
                            )
                        )
                    }
                    // Every unselected row clears all three backgrounds. This removes any
                    // selection colour a recycled holder kept from an earlier bind.
                    holder.lblText.setBackgroundColor(Color.TRANSPARENT)
                    holder.lblDetail.setBackgroundColor(Color.TRANSPARENT)
                    holder.itemView.setBackgroundColor(Color.TRANSPARENT)
                }
            } catch (e: Exception) {
                // A styling failure is logged, and the bind goes on to the image and layout steps.
                Log.e("IPC ---", "onBindViewHolder: error1\n$e")
            }

            //------------------------ Обновление картинки в строке -----------------------------
            if (sImagePath.isNotEmpty()) {
                if (!aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].aListRowsToShow[iPosition].bImageLoaded) {
                    aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].iListUniqueNumForDisplayImageCompare = aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].iListUniqueNumForDisplayImageResetByDEL
                    // The row's image id is captured now, so a load that finishes after the row at
                    // this index was replaced can tell, and discard its result.
                    val lImageUniqueID = aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].aListRowsToShow[iPosition].lImageUniqueID
                    //Загрузка пока показываем пустую картинку
                    try {
                        // Shows the placeholder at the configured size while loading, and marks
                        // the row as not loaded until a background load succeeds.
                        appContext.runOnUiThread(Runnable {
                            aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].aListRowsToShow[iPosition].bImageLoaded = false
                            fnSetImageSize(holder)
                            holder.imgRow.setImageBitmap(BitmapFactory.decodeResource(appContext.resources, R.drawable.empty))
                            holder.imgRow.requestLayout()
                        })
                    } catch (e: Exception) {
                        Log.e("IPC ---", "HttpURLConnection: error access file 10\n$e")
                    }
                    // INVISIBLE keeps the image's space in the layout, so the text does not jump
                    // when the picture arrives.
                    holder.imgRow.visibility = View.INVISIBLE
                    // Paths that begin with "http" (this includes https) are fetched over the
                    // network. Any other path is read from the IPC folder under the app's files
                    // directory.
                    if (sImagePath.startsWith("http")) {
                        // Each bind of an unloaded row starts its own thread. Results are only
                        // filtered by the id and position checks below.
                        thread {
                            var con: URLConnection? = null
                            val inStream: InputStream
                            try {
                                val url = URL(sImagePath)
                                con = url.openConnection()
                                inStream = con.getInputStream()
                                // use closes the stream after decoding. A null result shows
                                // nothing, and because bImageLoaded stays false, the next bind
                                // tries again.
                                val wRowImage = inStream.use { Drawable.createFromStream(it, "") }

                                if (wRowImage != null) {
                                    // The result is used only if the row at this index still
                                    // carries the same image id. Otherwise it is neither cached
                                    // nor shown.
                                    if (lImageUniqueID == aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].aListRowsToShow[iPosition].lImageUniqueID) {
                                        // The full-size bitmap is cached on the row, and the
                                        // loaded flag is set after it. Later binds then take the
                                        // cached branch, which depends on bmpImageObj being set.
                                        aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].aListRowsToShow[iPosition].bmpImageObj = wRowImage.toBitmap()
                                        aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].aListRowsToShow[iPosition].bImageLoaded = true
                                        appContext.runOnUiThread(Runnable {
                                            // If the holder now shows another position, nothing is
                                            // drawn. The row's cache is still filled, so its next
                                            // bind uses it.
                                            if (holder.iUniqueID != iPosition) return@Runnable
                                            if (aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].iCornerRadius > 0) {
                                                // With a corner radius, the drawable is rendered as
                                                // a square with the side equal to the image height,
                                                // for example 100 x 100, and then rounded to the
                                                // image's width and height.
                                                val bmpImage = wRowImage.toBitmap(holder.imgRow.layoutParams.height, holder.imgRow.layoutParams.height, Bitmap.Config.ARGB_8888)
                                                holder.imgRow.setImageBitmap(getRoundedCornerBitmap(bmpImage, holder.imgRow.layoutParams.width, holder.imgRow.layoutParams.height, true, aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].iCornerRadius, 0, 0, appContext))
                                            } else {
                                                // Without a corner radius, the drawable is set
                                                // directly and the ImageView scales it.
                                                holder.imgRow.setImageDrawable(wRowImage)
                                            }
                                            holder.imgRow.visibility = View.VISIBLE
                                            holder.imgRow.requestLayout()
                                        })
                                    }
                                }
                            } catch (e: SocketTimeoutException) {
                                // Timeouts and other errors are only logged. The image stays
                                // invisible and the row stays unloaded, so a later bind retries.
                                Log.e("IPC ---", "onBindViewHolder: Image SocketTimeoutException \n$e")
                            } catch (e: Exception) {
                                Log.e("IPC ---", "onBindViewHolder: Image \n$e")
                            }
                        }
                    } else {
                        thread {
                            try {
                                // Example: sImagePath "icons/a.png" is read from filesDir +
                                // "/IPC/icons/a.png". A missing or undecodable file gives null,
                                // and nothing happens.
                                val wRowImage = Drawable.createFromPath(appContext.filesDir.toString() + "/IPC/" + sImagePath)
                                if (wRowImage != null) {
                                    if (lImageUniqueID == aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].aListRowsToShow[iPosition].lImageUniqueID) {
                                        aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].aListRowsToShow[iPosition].bmpImageObj = wRowImage.toBitmap()
                                        aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].aListRowsToShow[iPosition].bImageLoaded = true
                                        // Unlike the network branch, this branch builds the scaled
                                        // square bitmap on the worker thread, before posting to
                                        // the UI thread.
                                        val bmpImage = wRowImage.toBitmap(holder.imgRow.layoutParams.height, holder.imgRow.layoutParams.height, Bitmap.Config.ARGB_8888)
                                        appContext.runOnUiThread(Runnable {
                                            if (holder.iUniqueID != iPosition) return@Runnable
                                            if (aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].iCornerRadius > 0) {
                                                holder.imgRow.setImageBitmap(getRoundedCornerBitmap(bmpImage, holder.imgRow.layoutParams.width, holder.imgRow.layoutParams.height, true, aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].iCornerRadius, 0, 0, appContext))
                                            } else {
                                                holder.imgRow.setImageDrawable(wRowImage)
                                            }
                                            holder.imgRow.visibility = View.VISIBLE
                                            holder.imgRow.requestLayout()
                                        })
                                    }
                                }
                            } catch (e: SocketTimeoutException) {
                                Log.e("IPC ---", "onBindViewHolder: Image SocketTimeoutException \n$e")
                            } catch (e: Exception) {
                                Log.e("IPC ---", "onBindViewHolder: Image thread error\n$e")
                            }
                        }//thread
                    }
                } else {
                    appContext.runOnUiThread(Runnable {
                        // The size is reapplied because a holder bound earlier to a row without an
                        // image had its image set to zero size.
                        fnSetImageSize(holder)
                        holder.imgRow.visibility = View.VISIBLE
                        if (aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].iCornerRadius > 0) {
                            // This relies on bmpImageObj being non-null whenever bImageLoaded is
                            // true. Both loaders set the bitmap before they set the flag.
                            holder.imgRow.setImageBitmap(getRoundedCornerBitmap(aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].aListRowsToShow[iPosition].bmpImageObj!!, holder.imgRow.layoutParams.width, holder.imgRow.layoutParams.height, true, aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].iCornerRadius, 0, 0, appContext)!!)
                        } else {
                            holder.imgRow.setImageBitmap(aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].aListRowsToShow[iPosition].bmpImageObj)
                        }
                        holder.imgRow.requestLayout()
                    })
                }
                //Если есть detail, то размещаем текст и detail относительно картинки
                if (sDetail.isNotEmpty()) {
                    // The text is tied to the image's top and to the detail's top, and the detail
                    // to the text's bottom and the image's bottom. This stacks both labels within
                    // the image's height.
                    var params = holder.lblText.layoutParams as ConstraintLayout.LayoutParams
                    params.topToTop = holder.imgRow.id
                    params.bottomToTop = holder.lblDetail.id
                    params.bottomToBottom = ConstraintLayout.LayoutParams.UNSET
                    holder.lblText.layoutParams = params

                    params = holder.lblDetail.layoutParams as ConstraintLayout.LayoutParams
                    params.topToBottom = holder.lblText.id
                    params.bottomToBottom = holder.imgRow.id
                    holder.lblDetail.layoutParams = params
                } else {
                    // With no detail, the text is tied to both the top and the bottom of the
                    // image, which centres it vertically on the picture.
                    val params = holder.lblText.layoutParams as ConstraintLayout.LayoutParams
                    params.topToTop = holder.imgRow.id
                    params.bottomToBottom = holder.imgRow.id
                    holder.lblText.layoutParams = params
                }
            } else {
                // A zero-size image leaves the labels the full row width. These values persist on
                // the holder until a bind with an image resizes it.
                holder.imgRow.layoutParams.height = 0
                holder.imgRow.layoutParams.width = 0
                if (sDetail.isNotEmpty()) {
                    // Without an image, the labels form a chain: the text sits above the detail,
                    // and the detail hangs from the text.
                    var params = holder.lblText.layoutParams as ConstraintLayout.LayoutParams
                    params.topToTop = ConstraintLayout.LayoutParams.UNSET
                    params.bottomToTop = holder.lblDetail.id
                    holder.lblText.layoutParams = params

                    params = holder.lblDetail.layoutParams as ConstraintLayout.LayoutParams
                    params.topToBottom = holder.lblText.id
                    params.bottomToBottom = ConstraintLayout.LayoutParams.UNSET
                    holder.lblDetail.layoutParams = params
                } else {
                    // With neither image nor detail, both bottom constraints of the text are
                    // cleared, so it keeps only its remaining constraints from the layout.
                    val params = holder.lblText.layoutParams as ConstraintLayout.LayoutParams
                    params.bottomToTop = ConstraintLayout.LayoutParams.UNSET
                    params.bottomToBottom = ConstraintLayout.LayoutParams.UNSET
                    holder.lblText.layoutParams = params
                }
            }
            //padding
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From API 29, the left padding is half the measured height of the text. For
                // example, a bounds height of 40 gives 20 px.
                val rect = Rect()
                val paint = holder.lblText.paint
                paint.getTextBounds(holder.lblText.text, 0, holder.lblText.text.length, rect)
                // The text's top padding is half the vertical padding, and the detail's bottom
                // padding is the full vertical padding.
                holder.lblText.setPadding((rect.height() / 2), (aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].fVerticalPadding / 2).toInt(), 0, 0)
                holder.lblDetail.setPadding((rect.height() / 2), 0, 0, aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].fVerticalPadding.toInt())
            } else {
                // Before API 29, the padding comes only from fVerticalPadding. For example, 10
                // gives a left padding of 20 and top and bottom paddings of 5.
                holder.lblText.setPadding((aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].fVerticalPadding * 2).toInt(), (aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].fVerticalPadding / 2).toInt(), 0, 0)
                holder.lblDetail.setPadding((aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].fVerticalPadding * 2).toInt(), 0, 0, (aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].fVerticalPadding / 2).toInt())
            }
            holder.itemView.refreshDrawableState()
        } catch (e: Exception) {
            Log.e("IPC ---", "onBindViewHolder: error2 --- \n$e")
        }
    }

    /**
     * The count comes from dataSource, the same list that onBindViewHolder uses for its position
     * bound.
     */
    override fun getItemCount() = dataSource.size

    fun fnRemoveItem(viewHolder: RecyclerView.ViewHolder) {
        if (iRecyclerViewFrame != -1 && iRecyclerViewList != -1) {
            try {
                // adapterPosition is -1 when the holder is no longer bound. That skips the socket
                // message but still reaches the removal below.
                val iIndex = viewHolder.adapterPosition
                if (iIndex >= 0 && iIndex < aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].aListRowsToShow.size) {
                    //Если список не из XML, то рассылаем команду удаления строки
                    if (!aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].bListFromXML) {
                        for (i in aListSockets.indices) {
                            if (aListSockets[i].iSocketNum == aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].iListUniqueID) {
                                // The position is sent 1-based, joined with sListDelimiter. For
                                // example, removing index 2 sends "DEL", then 3, then the row's
                                // command, select, text, detail and image path.
                                val sCommand = "DEL" + sListDelimiter + (iIndex + 1) + sListDelimiter + aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].aListRowsToShow[iIndex].sCommand + sListDelimiter + aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].aListRowsToShow[iIndex].sSelect + sListDelimiter + aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].aListRowsToShow[iIndex].sText + sListDelimiter + aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].aListRowsToShow[iIndex].sDetail + sListDelimiter + aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].aListRowsToShow[iIndex].sImagePath
                                aListSockets[i].send(sCommand)
                            }
                        }
                    }
                }
                //Удаляем из списка отображаемых строк
                aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].aListRowsToShow.removeAt(iIndex)
                // The removal is announced through the adapter attached to the list's own view, so
                // RecyclerView animates the row away.
                val oList = aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].viewList;
                if(oList.adapter != null)
                    oList.adapter!!.notifyItemRemoved(iIndex)
                // The selection moves up by one when it is at or after the removed row. For
                // example, selected 5 with row 3 removed becomes 4, and selected 0 with row 0
                // removed becomes -1.
                if (aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].iSelectedItem != -1 ) {
                    if (aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].iSelectedItem >= iIndex) {
                        val iSelItem: Int = aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].iSelectedItem
                        aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].iSelectedItem--
                        if (aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].iSelectedItem < 0) aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].iSelectedItem = -1
                        // The old selected index is repainted so its highlight is redrawn for the
                        // row now at that position.
                        notifyItemChanged(iSelItem)
                    }
                }
                Log.d("IPC ---", "fnRemoveItem: iSelectedItem " + aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].iSelectedItem.toString() + " aListRowsToStore: " + aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].aListRowsToStore.size + " aListRowsToShow: " + aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].aListRowsToShow.size)
                //Обновляем массив
                aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].aListRowsToStore.clear()
                // After a delete, the stored rows are replaced by exactly the rows currently
                // shown.
                aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].aListRowsToStore.addAll(aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList].aListRowsToShow)
            } catch (e: Exception) {
                Log.e("IPC ---", "fnRemoveItem: error \n$e")
                // Returning here skips the toast, so the toast appears only when removal finished
                // without an exception.
                return
            }
            Toast.makeText(appContext, "record deleted", Toast.LENGTH_SHORT).show()
        }
    }

    // The image size that onCreateViewHolder gives: a width of 0 makes it as wide as the row is tall
    private fun fnSetImageSize(holder: ListViewHolder) {
        // This reads the same list entry as onCreateViewHolder. For example, fRowHeight 120 with
        // fRowWidth 0 gives a 120 px wide image.
        val oList = aFrames[iRecyclerViewFrame].aLists[iRecyclerViewList]
        holder.imgRow.layoutParams.width = if (oList.fRowWidth == 0F) oList.fRowHeight.toInt() else oList.fRowWidth.toInt()
        // The height is the row height minus the vertical padding. For example, 120 and 20 give
        // 100, which matches the size set on creation.
        holder.imgRow.layoutParams.height = oList.fRowHeight.toInt() - oList.fVerticalPadding.toInt()
    }

    private fun setFrameAndListNumber(iID: Int) {
        // Once both indices are found, every later call returns at once. Until then, each call
        // searches again.
        if (iRecyclerViewFrame != -1 && iRecyclerViewList != -1) return
        try {
            for (iFrame in aFrames.indices) {
                for (iList in aFrames[iFrame].aLists.indices) {
                    // The first frame and list whose id equals the view id win; later duplicates
                    // are never reached. If nothing matches, both indices stay -1.
                    if (aFrames[iFrame].aLists[iList].iListUniqueID == iID) {
                        iRecyclerViewFrame = iFrame
                        iRecyclerViewList = iList
                        return
                    }
                }
            }
        } catch (e: Exception) {
            // A lookup failure is only logged. The indices keep whatever values they had, and
            // callers check them for -1.
            Log.e("IPC ---", "ListObject: setFrameAndListNumber \n$e")
        }
    }
}
