/*
 * Builds the label repository from the database's label and record DAOs. Because both layers are
 * singletons, every call after the first returns the same repository, whatever context is passed.
 */
package label.support

import android.content.Context
import com.quadaria.label.driver.dao.LabelDatabase
import label.repository.LabelRepository
import label.repository.LocalLabelDataSource

object LabelRepositoryProvider {
    /**
     * Creates a Repository.
     */
    fun createRepository(ctx: Context): LabelRepository {
        val database = LabelDatabase.getInstance(ctx)
        return LabelRepository.getInstance(
                 LocalLabelDataSource.getInstance(
                    database.labelCacheDao,
                    database.recycleRecordDao
                ))
    }
}
