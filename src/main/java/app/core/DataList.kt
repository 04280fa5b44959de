/*
 * Wraps a mutable list of JsonData records for lookups, FormulaParser filtering, grouping and
 * sorting. Lookups return the first match or an empty JsonData, never null. Both comparators put
 * items with an empty value after the rest, and they compare values as floats, then as longs, then
 * as strings. add, insert and remove change the list that was passed to the constructor, which
 * getItems also hands out, while the sort methods work on copies.
 */
package app.core

import org.json.JSONObject
import app.data.util.FormulaParser
import app.data.util.StringUtils

class DataList(private var items: MutableList<JsonData> = arrayListOf()) : Iterable<JsonData> {

    // region Singular Comparator Class
    class SingleKeyComparator(private val key: String, private val asc : Boolean)
        : Comparator<JsonData> {
        override fun compare(a: JsonData, b: JsonData): Int {
            // Starting at 1 makes an empty valA sort after a non-empty valB. Empty values
            // therefore go last whichever way asc points: ["", "3"] sorts to ["3", ""] both
            // ascending and descending.
            var comparison = 1
            val valA = a.getString(key)
            val valB = b.getString(key)

            if (valA.isNotEmpty()) {
                if (valB.isEmpty()) {
                    comparison = -1
                } else {
                    if (StringUtils.isFloat(valA) && StringUtils.isFloat(valB)) {
                        comparison = if (asc) valA.toFloat().compareTo(valB.toFloat()) else  valB.toFloat().compareTo(valA.toFloat())
                    } else {
                        // Both values must pass the same numeric test. If only one does, the pair
                        // falls to plain string order, where "10" sorts before "9".
                        if (StringUtils.isLong(valA) && StringUtils.isLong(valB)) {
                            comparison = if (asc) valA.toLong().compareTo(valB.toLong()) else valB.toLong().compareTo(valA.toLong())
                        } else {
                            comparison = if (asc) valA.compareTo(valB) else valB.compareTo(valA)
                        }
                    }
                }
            } else if (valB.isEmpty()) {
                comparison = 0
            }

            return comparison;
        }
    }

    private fun keyComparator(key: String, asc: Boolean) : Comparator<JsonData> {
        return SingleKeyComparator(key, asc);
    }
    //endregion

    //region Multi Comparator Class
    class MultiKeyComparator(private val keys: Array<String>, private val asc : Boolean)
        : Comparator<JsonData> {
        /**
         * Walks keys in order and returns the first non-zero result, so later keys only break
         * ties, and a key where both values are empty is skipped. A leading dot is dropped, so
         * ".name" and "name" read the same getValueAt path. Each trimmed key must be non-empty,
         * because actualKey[0] throws on an empty string.
         */
        override fun compare(a: JsonData, b: JsonData): Int {
            var comparison = 0

            for (key in keys) {
                var actualKey = key.trim()
                if (actualKey[0] == '.') {
                    actualKey = actualKey.substring(1)
                }

                val valA = a.getValueAt(actualKey)
                val valB = b.getValueAt(actualKey)

                if (valA.isEmpty()) {
                    if (valB.isEmpty()) continue
                    comparison = 1
                    break
                } else {
                    if (valB.isEmpty()) {
                        comparison = -1
                        break
                    } else {
                        if (StringUtils.isFloat(valA) && StringUtils.isFloat(valB)) {
                            comparison = if (asc) valA.toFloat().compareTo(valB.toFloat()) else valB.toFloat().compareTo(valA.toFloat())
                        } else {
                            if (StringUtils.isLong(valA) && StringUtils.isLong(valB)) {
                                comparison = if (asc) valA.toLong().compareTo(valB.toLong()) else valB.toLong().compareTo(valA.toLong())
                            } else {
                                comparison = if (asc) valA.compareTo(valB) else valB.compareTo(valA)
                            }
                        }

                        if (comparison != 0) {
                            break
                        }
                    }
                }
            }

            return comparison
        }
    }

    private fun keysComparator(keys: Array<String>, asc: Boolean) : Comparator<JsonData> {
        return MultiKeyComparator(keys, asc);
    }
    //endregion

    fun add(data: JsonData) {
        items.add(data)
    }

    fun insert(i: Int, data: JsonData) {
        items.add(i, data)
    }

    /**
     * getString returns a String and is compared with value by equals. A non-String value, such as
     * an Int, therefore never matches and the empty JsonData is returned.
     */
    fun <T> findBy(key: String, value: T): JsonData {

        items.forEach {
            if (it.getString(key) == value) {
                return it
            }
        }

        return JsonData()
    }

    fun isEmpty(): Boolean {
        return items.isEmpty()
    }

    override fun iterator(): Iterator<JsonData> {
        return items.iterator()
    }

    fun filter(conditions: String): List<JsonData> {
        val filtered = ArrayList<JsonData>()

        items.forEach {
            if (FormulaParser(conditions, it).evaluateBoolean()) {
                filtered.add(it)
            }
        }

        return filtered;
    }

    fun findContaining(value: String): JsonData {

        items.forEach {
            val item = it.toString()
            // Matches case-insensitively against the item's whole toString() text, not against one
            // field.
            if (item.contains(value, true)) {
                return it
            }
        }

        return JsonData()
    }

    fun getItems(): MutableList<JsonData> {
        return items
    }

    fun groupBy(key: String): Map<String, List<JsonData>> {
        return groupByKey(key, this.items)
    }

    fun groupByKey(key: String, items: List<JsonData>): Map<String, List<JsonData>> {
        // LinkedHashMap keeps groups in the order each value first appears, and items keep list
        // order within a group. For example, values a, b, a give {a:[1st, 3rd], b:[2nd]}.
        val group = LinkedHashMap<String, MutableList<JsonData>>()

        items.forEach {
            val resolvedValue = it.getValueAt(key)
            if (!group.containsKey(resolvedValue)) {
                group[resolvedValue] = ArrayList<JsonData>()
            }
            group[resolvedValue]?.add(it)
        }

        return group
    }

    /**
     * Each item under its value at key; a later item with the same value replaces an earlier one.
     */
    fun mapBy(key: String): JsonData {
        val mapped = JsonData()
        items.forEach {
            mapped.putData(it.getString(key), it)
        }
        return mapped
    }

    fun selectByKey(key: String): JsonData {
        items.forEach {
            if (it.has(key)) {
                val json = JSONObject()
                // The first item that has key is wrapped whole under key itself, giving {key:
                // item.data}.
                json.put(key, it.data)
                return JsonData(json)
            }
        }
        return JsonData()
    }

    fun remove(data: JsonData) {
        items.remove(data)
    }

    fun sortBy(key: String, asc: Boolean): DataList {
        // Sorts a copy and leaves this list's order unchanged. sortWith is stable, so items that
        // compare equal keep their relative order.
        val list = ArrayList(this.items)
        list.sortWith(keyComparator(key, asc));

        return DataList(list);
    }

    fun sortByKeys(keys: Array<String>, asc: Boolean): MutableList<JsonData> {
        val list = this.items
        // sortedWith also leaves items unchanged, but the result comes back as a plain MutableList
        // rather than a DataList.
        return list.sortedWith(keysComparator(keys, asc)).toMutableList()
    }


}
