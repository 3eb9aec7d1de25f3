/*
 * Loads a row image from the app's files/IPC directory and applies it to a list row on the UI
 * thread. invoke() decodes the file into a bitmap, keeping the empty placeholder on failure, then
 * posts a block that finds the row again through aFrames using the adapter's frame and list
 * indices. The block gives up unless the list and row still exist, the row's lImageUniqueID equals
 * the id saved when loading began, and the holder is still bound to the same position. Otherwise
 * it resizes the bitmap, marks the row loaded, and sizes and fills the holder's image view.
 */
package ru.draneren.ipccontrol

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import android.view.View

import kotlin.jvm.internal.Ref

/**
 * The path is held in a Ref.ObjectRef and read only when invoke() runs; position and savedImageId
 * identify the row this load belongs to.
 */
class ListRowFileImageLoader(
    private val sImagePath: Ref.ObjectRef<String>,
    private val adapter: ListAdapter,
    private val position: Int,
    private val savedImageId: Long,
    private val holder: ListAdapter.ListViewHolder
) : Function0<Unit> {

    override fun invoke() {
        var bmpImageObj: Bitmap = BitmapFactory.decodeResource(
            appContext.resources, R.drawable.empty
        )
        try {
            // Backslashes become forward slashes before decoding. If decodeFile returns null,
            // assigning it to the non-null Bitmap throws, the catch logs it, and the placeholder
            // stays.
            val path = appContext.filesDir.toString() + "/IPC/" + sImagePath.element
            bmpImageObj = BitmapFactory.decodeFile(path.replace("\\", "/"))
        } catch (e: Exception) {
            Log.e("IPC ---", "onBindViewHolder: Load local image error \n$e")
        }

        appContext.runOnUiThread(Runnable {
            try {
                // Skip if the list or row is gone, or the holder was rebound while loading
                if (adapter.iRecyclerViewList >= aFrames[adapter.iRecyclerViewFrame].aLists.size
                    || position >= aFrames[adapter.iRecyclerViewFrame].aLists[adapter.iRecyclerViewList].aListRowsToShow.size
                ) {
                    return@Runnable
                } else if (savedImageId != aFrames[adapter.iRecyclerViewFrame].aLists[adapter.iRecyclerViewList].aListRowsToShow[position].lImageUniqueID) {
                    return@Runnable
                } else if (holder.iUniqueID != position) {
                    return@Runnable
                }

                // A row width of 0 resizes by height alone; the image view is then given the
                // configured width and height.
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

                // A positive corner radius displays a rounded copy at the view's size, while the
                // row keeps the resized unrounded bitmap.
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
            } catch (e: Exception) {
                Log.e("IPC ---", "onBindViewHolder: Set local image error \n$e")
            }
        })
    }
}
