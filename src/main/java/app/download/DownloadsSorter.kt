/*
 * Sorts downloadables newest first, because compare passes b before a to compareValues.
 */
package app.download

import com.galmenia.cloudacademyapp.downloads.model.base.GroupEntityDownloadable

class DownloadsSorter {

    class CreationDateComparator : Comparator<GroupEntityDownloadable> {

        override fun compare(a: GroupEntityDownloadable, b: GroupEntityDownloadable): Int {
            return compareValues(b.creationDate, a.creationDate)
        }

    }

}
