/*
 * Downloads a row image from a URL and applies it to a list row on the UI thread. invoke() opens
 * the connection and decodes the stream, then posts a block that finds the row again through
 * aFrames with the adapter's frame and list indices. The block stops unless the list and row still
 * exist, the row's lImageUniqueID still equals the id saved before the download, and the holder is
 * still bound to that position, so a late download cannot land on a reused or replaced row. It
 * then resizes the bitmap to the row size, stores it on the row with bImageLoaded set, and shows
 * it in the holder's image view, rounded when a corner radius is configured.
 */
package ru.draneren.ipccontrol

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import android.view.View

import java.io.IOException
import java.io.InputStream
import java.net.URL

import kotlin.jvm.internal.Ref

/**
 * Takes the same inputs as the file loader; the URL is read from the Ref only when invoke() runs.
 */
class ListRowUrlImageLoader (
    private val sImagePath: Ref.ObjectRef<String>,
    private val adapter: ListAdapter,
    private val position: Int,
    private val savedImageId: Long,
    private val holder: ListAdapter.ListViewHolder
    ) : Function0<Unit> {

    override fun invoke() {
        // Placeholder image, kept if the download throws IOException or gives no image.
        var bmpImageObj: Bitmap = BitmapFactory.decodeResource(
            appContext.resources, R.drawable.empty
        )
        try {
            val url = URL(sImagePath.element)
            val input: InputStream = url.openConnection().getInputStream()
            // use closes the stream after decoding, and a null decode result keeps the
            // placeholder. Only IOException is caught, which also covers a malformed URL.
            bmpImageObj = input.use { BitmapFactory.decodeStream(it) } ?: bmpImageObj
        } catch (e: IOException) {
            Log.e("IPC ---", "onBindViewHolder: Load remote image IOException Error\n$e")
        }

        appContext.runOnUiThread(Runnable {
            try {
                // Skip if the list or row is gone, or the holder was rebound while loading
                if(adapter.iRecyclerViewList >= aFrames[adapter.iRecyclerViewFrame].aLists.size
                    || position >= aFrames[adapter.iRecyclerViewFrame].aLists[adapter.iRecyclerViewList].aListRowsToShow.size) {
                    return@Runnable
                } else if (savedImageId != aFrames[adapter.iRecyclerViewFrame].aLists[adapter.iRecyclerViewList].aListRowsToShow[position].lImageUniqueID) {
                    return@Runnable
                }   else if(holder.iUniqueID != position) {
                    return@Runnable
                }

                // A width of 0 passes only the height to fnGetResizedBitmap.
                if (aFrames[adapter.iRecyclerViewFrame].aLists[adapter.iRecyclerViewList].fRowWidth == 0.0f) {
                    aFrames[adapter.iRecyclerViewFrame].aLists[adapter.iRecyclerViewList].aListRowsToShow[position].bmpImageObj =
                        fnGetResizedBitmap(
                            bmpImageObj,
                            0.0f,
                            aFrames[adapter.iRecyclerViewFrame].aLists[adapter.iRecyclerViewList].fRowHeight
                        )
                } else {
                    aFrames[adapter.iRecyclerViewFrame].aLists[adapter.iRecyclerViewList].aListRowsToShow[position].bmpImageObj =
                        fnGetResizedBitmap(
                            bmpImageObj,
                            aFrames[adapter.iRecyclerViewFrame].aLists[adapter.iRecyclerViewList].fRowWidth,
                            aFrames[adapter.iRecyclerViewFrame].aLists[adapter.iRecyclerViewList].fRowHeight
                        )
                }

                aFrames[adapter.iRecyclerViewFrame].aLists[adapter.iRecyclerViewList].aListRowsToShow[position].bImageLoaded =
                    true
                holder.imgRow.layoutParams.width =
                    aFrames[adapter.iRecyclerViewFrame].aLists[adapter.iRecyclerViewList].fRowWidth.toInt()
                holder.imgRow.layoutParams.height =
                    aFrames[adapter.iRecyclerViewFrame].aLists[adapter.iRecyclerViewList].fRowHeight.toInt()

                // The rounded copy is only displayed; the row keeps the resized unrounded bitmap.
                if (aFrames[adapter.iRecyclerViewFrame].aLists[adapter.iRecyclerViewList].iCornerRadius > 0) {
                    val newBmp = getRoundedCornerBitmap(
                        aFrames[adapter.iRecyclerViewFrame].aLists[adapter.iRecyclerViewList].aListRowsToShow[position].bmpImageObj!!,
                        holder.imgRow.layoutParams.width,
                        holder.imgRow.layoutParams.height, true,
                        aFrames[adapter.iRecyclerViewFrame].aLists[adapter.iRecyclerViewList].iCornerRadius,
                        0, 0, appContext
                    )
                    holder.imgRow.setImageBitmap(newBmp!!)
                } else {
                    holder.imgRow.setImageBitmap(aFrames[adapter.iRecyclerViewFrame].aLists[adapter.iRecyclerViewList].aListRowsToShow[position].bmpImageObj)
                }

                holder.imgRow.visibility = View.VISIBLE

                holder.itemView.requestLayout()
            } catch (e: IOException) {
                Log.e("IPC ---", "onBindViewHolder: Load remote image IOException Error\n$e")
            }
        })

    }
}
