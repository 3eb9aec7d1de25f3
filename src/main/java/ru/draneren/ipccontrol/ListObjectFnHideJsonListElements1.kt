package ru.draneren.ipccontrol

/**
 * Matches the rows of iGroup, excluding TITLE rows.
 */
class ListObjectFnHideJsonListElements1(private val iGroup: Int) : Function1<ListObject.ListRowStruct, Boolean> {
    override fun invoke(it: ListObject.ListRowStruct): Boolean {
        return (it.sCommand != "TITLE") && (it.iGroup == iGroup)
    }
}
