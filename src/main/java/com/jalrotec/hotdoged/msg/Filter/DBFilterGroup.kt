/*
 * Loads one filter definition by id from the app's content provider and fills the inherited
 * SimpleFilterGroup fields from the first row. The query runs during construction. Any failure is
 * rethrown as HotdogedException, and the finally block closes the cursor whether or not loading
 * succeeded.
 */
package com.jalrotec.hotdoged.msg.Filter

import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.util.Log
import com.jalrotec.hotdoged.export.HotdogedException

/**
 * The superclass starts with null fields and the EXPRESSION type; init replaces them with the
 * stored values.
 */
class DBFilterGroup(val context: Context, val filterId: Int): SimpleFilterGroup(null,null,null, FilterType.EXPRESSION,null,null,null,null) {
    init {
        var cursor: Cursor? = null
        try {
            val filterUri = Uri.parse("content://com.jalrotec.hotdoged.provider/filters/$filterId")
            cursor = context.contentResolver.query(
                filterUri,
                null,
                null,
                null,
                null,
            )
            // Throwing here sends a failed query to the catch block, so it is reported the same
            // way as every other load error.
            if (cursor == null) {
                throw NullPointerException()
            }
            if (cursor.moveToFirst()) {
                this.groupId = cursor.getInt(cursor.getColumnIndex("group_id"))
                this.name = cursor.getString(cursor.getColumnIndex("name"))
                this.description = cursor.getString(cursor.getColumnIndex("description"))

                // Enum columns hold ordinals, so each number indexes values(); an out-of-range
                // number throws and is wrapped by the catch.
                this.filterType = FilterType.values()[cursor.getInt(cursor.getColumnIndex("filter_type"))]
                this.parentFilter = cursor.getInt(cursor.getColumnIndex("parent_filter"))
                this.field = FilterField.values()[cursor.getInt(cursor.getColumnIndex("field"))]
                this.filterRelation =
                    FilterRelation.values()[cursor.getInt(cursor.getColumnIndex("filter_relation"))]
                this.fieldValueType = FilterValueType.values()[cursor.getInt(cursor.getColumnIndex("field_value_type"))]
                // fieldValueType must be assigned first, because the value is parsed according to
                // it.
                this.fieldValue = parseFieldValue(cursor.getString(cursor.getColumnIndex("field_value")),fieldValueType)
                Log.d("FilterGroup", "Filter $filterUri loaded successfully")
            } else {
                // An empty result means no filter has this id.
                throw HotdogedException("Filter $filterId not found")
            }

        } catch (e: Exception) {
            throw HotdogedException("Failed to parse filter id $filterId: "+e.message)
        } finally {
            if (cursor != null && !cursor.isClosed) {
                cursor.close()
            }
        }
    }
}
