package app.core

import org.json.JSONObject
import app.data.util.FormulaParser
import app.data.util.StringUtils2

class DataList(private var items: MutableList<Data> = arrayListOf()) : Iterable<Data> {

    // region Singular Comparator Class
    class SingleKeyComparator(private val key: String, private val asc : Boolean)
        : Comparator<Data> {
        override fun compare(a: Data, b: Data): Int {
            var comparison = 1
            val valA = a.getString(key)
            val valB = b.getString(key)

            if (valA.isNotEmpty()) {
                if (valB.isEmpty()) {
                    comparison = -1
                } else {
                    if (StringUtils2.isFloat(valA) && StringUtils2.isFloat(valB)) {
                        comparison = if (asc) valA.toFloat().compareTo(valB.toFloat()) else  valB.toFloat().compareTo(valA.toFloat())
                    } else {
                        if (StringUtils2.isLong(valA) && StringUtils2.isLong(valB)) {
                            comparison = if (asc) valA.toLong().compareTo(valB.toLong()) else valB.toLong().compareTo(valA.toLong())
                        } else {
                            comparison = if (asc) valA.compareTo(valB) else valB.compareTo(valA)
                        }
                    }
                }
            }

            return comparison;
        }
    }

    private fun keyComparator(key: String, asc: Boolean) : Comparator<Data> {
        return SingleKeyComparator(key, asc);
    }
    //endregion

    //region Multi Comparator Class
    class MultiKeyComparator(private val keys: Array<String>, private val asc : Boolean)
        : Comparator<Data> {
        override fun compare(a: Data, b: Data): Int {
            var comparison = 0

            for (key in keys) {
                var actualKey = key.trim()
                if (actualKey[0] == '.') {
                    actualKey = actualKey.substring(1)
                }

                val valA = a.getPathValue(actualKey)
                val valB = b.getPathValue(actualKey)

                if (valA.isEmpty()) {
                    comparison = 1
                    break
                } else {
                    if (valB.isEmpty()) {
                        comparison = -1
                        break
                    } else {
                        if (StringUtils2.isFloat(valA) && StringUtils2.isFloat(valB)) {
                            comparison = if (asc) valA.toFloat().compareTo(valB.toFloat()) else valB.toFloat().compareTo(valA.toFloat())
                        } else {
                            if (StringUtils2.isLong(valA) && StringUtils2.isLong(valB)) {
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

    private fun keysComparator(keys: Array<String>, asc: Boolean) : Comparator<Data> {
        return MultiKeyComparator(keys, asc);
    }
    //endregion

    fun add2(data: Data) {
        items.add(data)
    }

    fun insert(i: Int, data: Data) {
        items.add(i, data)
    }

    fun <T> findBy(key: String, value: T): Data {

        items.forEach {
            if (it.getString(key) == value) {
                return it
            }
        }

        return Data()
    }

    fun isEmpty(): Boolean {
        return items.isEmpty()
    }

    override fun iterator(): Iterator<Data> {
        return items.iterator()
    }

    fun filter(conditions: String): List<Data> {
        val filtered = ArrayList<Data>()

        items.forEach {
            if (FormulaParser(conditions, it).evaluateBoolean()) {
                filtered.add(it)
            }
        }

        return filtered;
    }

    fun findContaining(value: String): Data {

        items.forEach {
            val item = it.toString()
            if (item.contains(value, true)) {
                return it
            }
        }

        return Data()
    }

    fun getItems(): List<Data> {
        return items
    }

    fun groupBy(key: String): Map<String, List<Data>> {
        return groupByKey(key, this.items)
    }

    fun groupByKey(key: String, items: List<Data>): Map<String, List<Data>> {
        val group = LinkedHashMap<String, MutableList<Data>>()

        items.forEach {
            val resolvedValue = it.getPathValue(key)
            if (!group.containsKey(resolvedValue)) {
                group[resolvedValue] = ArrayList<Data>()
            }
            group[resolvedValue]?.add(it)
        }

        return group
    }

    fun selectByKey(key: String): Data {
        items.forEach {
            if (it.has(key)) {
                val json = JSONObject()
                json.put(key, it.iData)
                return Data(json)
            }
        }
        return Data()
    }

    fun remove(data: Data) {
        items.remove(data)
    }

    fun sortBy(key: String, asc: Boolean): DataList {
        val list = ArrayList(this.items)
        list.sortWith(keyComparator(key, asc));

        return DataList(list);
    }

    fun sortByKeys(keys: Array<String>, asc: Boolean): List<Data> {
        val list = this.items
        return list.sortedWith(keysComparator(keys, asc)).toMutableList()
    }


}
