/*
 * Predicate over list rows that keeps rows of one group, except TITLE rows.
 */
package ru.draneren.ipccontrol

class ListGroupRowFilter(private val iGroup: Int) : Function1<ListObject.ListRowStruct, Boolean> {
    override fun invoke(oRow: ListObject.ListRowStruct): Boolean {
        return (oRow.sCommand != "TITLE") && (oRow.iGroup == iGroup)
    }
}
