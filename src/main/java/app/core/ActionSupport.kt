/*
 * Helpers that rewrite action definitions held in JsonData before they run. They store integers,
 * shift earlier values under "super." keys, turn relative and placeholder paths into full ones,
 * and split combined "source|target_suffix" strings into their pieces. resolveActionData is the
 * main entry and recurses into nested SWITCH cases. mapSourceKeys produces the pipe-joined form
 * that getSourcePart and getTargetPart parse. The companion holds no fields, so every function
 * depends only on its arguments.
 */
package app.core

class ActionSupport {
    companion object ActionUtils {

        /**
         * Returns the same object it was given, so a null input stays null and nothing is created.
         */
        fun putPhrase(data: JsonData?, phrase: String, value: Int): JsonData? {
            data?.putInt(phrase, value)
            return data
        }


        // An existing value is moved to "super.<phrase>" before the new one is stored
        fun putWithSuperFallback(data: JsonData?, phrase: String, value: Int): JsonData? {
            if (data != null) {
                if (data.has(phrase)) {
                    val previous = data.getInt(phrase, 0)
                    // The recursion cascades so no older value is overwritten: with x=1 and
                    // super.x=0 stored, putting x=5 first pushes 0 to super.super.x, then 1 to
                    // super.x.
                    putWithSuperFallback(data, "super.$phrase", previous)
                }
                data.putInt(phrase, value)
                return data
            }

            // With no data object, a fresh one is returned holding only this phrase and no super
            // entry.
            val d = JsonData()
            d.putInt(phrase, value)
            return d
        }


        // Replaces "[.name]" placeholders with the current loop indexes
        fun resolveLoopIndexes(path: String, data: JsonData?): String {
            // Missing data or a null loopIndexes object leaves the path unchanged.
            val indexes = data?.getObject("loopIndexes") ?: return path
            var p = path
            for (name in indexes.keys()) {
                val index = indexes.getString(name)
                // Example: loopIndexes {i: "2"} turns "items[.i].name" into "items[2].name"; every
                // occurrence of each placeholder is replaced.
                p = p.replace("[.$name]", "[$index]")
            }
            return p
        }


        fun wrapList(path: String, data: JsonData): JsonData {
            val parts = path.split(".")
            if (parts.isEmpty()) return JsonData()

            // Example: "root.items.rows" gives immediateKey "root" and key "items.rows", the path
            // below the first segment.
            val immediateKey = if (!path.startsWith(".")) parts[0] else ""
            val key = path.replace("$immediateKey.", "")

            val result = JsonData()

            val list = data.queryList(key)
            // The same list is stored twice, under "list" and under its own key, with the key
            // string alongside.
            result.putDataList("list", list)
            result.putString("key", key)
            result.putDataList(key, list)

            return result
        }


        fun mapSourceKeys(actionData: JsonData): String {
            var source = actionData.getString("source")
            val key = actionData.getString("key")
            // Entries pair by position: source "a, b" with key "x, y" becomes "a|x,b|y". key needs
            // at least as many comma-separated entries as source, or keys[i] throws.
            val sources = source.split(",")
            val keys = key.split(",")

            for ((i, s) in sources.withIndex()) {
                source = source.replace(s, "${s.trim()}|${keys[i].trim()}")
            }

            return source
        }


        fun getSourcePart(sourceTarget: String): String {
            // The leading dot is dropped, or else the first segment and its dot, before parsing.
            val str: String = if (sourceTarget.startsWith(".")) {
                sourceTarget.substring(1)
            } else {
                sourceTarget.replace(sourceTarget.split(".")[0] +
                        ".", "")
            }

            val prefix = if (str.contains("_")) {
                val parts = str.split("_")
                // A single underscore is required; any other count yields an empty string, as does
                // a pipe count other than one below.
                if (parts.size != 2) return ""
                parts[0]
            } else ""

            return if (prefix.contains("|")) {
                val parts = prefix.split("|")
                if (parts.size != 2) return ""
                // Example: "root.a|b_.c" reduces to "a|b_.c", then to prefix "a|b", giving "a".
                parts[0]
            } else ""
        }


        /**
         * Parses like getSourcePart but keeps the first segment and returns the part after the
         * pipe, so "a|b_.c" gives "b".
         */
        fun getTargetPart(sourceTarget: String): String {
            val prefix = if (sourceTarget.contains("_")) {
                val parts = sourceTarget.split("_")
                if (parts.size != 2) return ""
                parts[0]
            } else ""

            return if (prefix.contains("|")) {
                val parts = prefix.split("|")
                if (parts.size != 2) return ""
                parts[1]
            } else ""
        }

        fun getTargetSuffix(sourceTarget: String): String {
            return if (sourceTarget.contains("_")) {
                val parts = sourceTarget.split("_")
                if (parts.size != 2) return ""
                if (parts[1].startsWith(".")) {
                    parts[1]
                } else {
                    // A suffix that does not start with a dot loses its first segment: "a|b_x.y"
                    // gives ".y", while "a|b_.y" keeps ".y".
                    parts[1].replace(parts[1].split(".")[0], "")
                }
            } else ""
        }


        // Turns relative references in "source", "value" and "target" into full paths below source
        fun resolveActionData(
            actionData: JsonData, source: String,
            index: Int?, childKey: String?, tempDataKey: String) {
            // iterKey is "[index]" for a list item, ".childKey." for a named child, or else empty;
            // index wins when both are given.
            val iterKey = if (index != null) "[$index]" else childKey?.let { ".$it." } ?: ""

            val sourceKeys = listOf("source", "value", "target")

            for (k in actionData.keys()) {
                if (k !in sourceKeys) continue

                // Spaces are stripped first so that values like " . " match the forms below.
                var v = actionData.getString(k).replace(" ", "")
                if (v.isNotEmpty()) {
                    if (v == ".") {
                        v = if (iterKey.isNotEmpty() && iterKey.last() == '.') {
                            "$source${iterKey.drop(1)}"
                        } else {
                            "$source$iterKey"
                        }
                    }
                    // Example: with source "root" and index 2, ".name" gives "root[2].name"; with
                    // childKey "c" instead, iterKey ".c." already ends in a dot, giving
                    // "root.c.name".
                    if (v[0] == '.') {
                        v = if (iterKey.isNotEmpty() && iterKey.last() == '.') {
                            "$source$iterKey${v.substringAfter('.', "")}"
                        } else {
                            "$source$iterKey.${v.substringAfter('.', "")}"
                        }
                    }
                    // The "|~ ... ~|" forms resolve the same way inside an expression wrapper;
                    // with source "root" and index 2, "|~.~|" becomes "|~ (root[2]) ~|".
                    if (v == "|~.~|") {
                        v = if (iterKey.isNotEmpty() && iterKey.last() == '.') {
                            "|~ $source${iterKey.drop(1)} ~|"
                        } else {
                            "|~ ($source$iterKey) ~|"

                        }
                    }
                    if (v.startsWith("|~.")) {
                        v = if (iterKey.isNotEmpty() && iterKey.last() == '.') {
                            "|~ $source$iterKey${v.substringAfter('.', "")}"
                        } else {
                            "|~ $source$iterKey.${v.substringAfter('.', "")}"
                        }
                    }
                    // Every "#" becomes tempDataKey, and this happens after the path rewrites
                    // above.
                    v = v.replace("#", tempDataKey)
                }
                // Each of the three keys is written back, even when its value is empty.
                actionData.putString(k, v)
            }

            // This is recorded on this action and, through the recursion below, on each nested
            // case action.
            actionData.putString("dmTempDataKey", tempDataKey)

            // SWITCH is matched case-insensitively, and its case actions get the same source,
            // index and childKey, so relative paths inside cases resolve against the same item.
            if (actionData.getString("cmd").equals("SWITCH", true)) {
                val switchData = actionData.getList("cases")
                for (cases in switchData) {
                    val actions = cases.getList("actions")
                    for (act in actions) {
                        resolveActionData(act, source,
                            index, childKey, tempDataKey)
                    }
                }
            }
        }


    }
}
