/*
 * A function object passed to the query builder. Given a nullable string value predicate over
 * MyMeFace, it requires that value to equal the stored image id and returns the builder's
 * finishing step.
 */
package com.jalmetia.logic_myme.repository.models.faces

import com.jalmetia.db.query.NewApiQueryBuilder
import com.jalmetia.syncDocs.faces.MyMeFace

/**
 * Query predicate matching faces whose image id equals [imageId].
 */
internal class ImageIdEquals(private val imageId: String) :
    (NewApiQueryBuilder<MyMeFace>.NullableValuePredicate<String>) -> NewApiQueryBuilder.FinishWritingOrCompilerError {

    override fun invoke(
        predicate: NewApiQueryBuilder<MyMeFace>.NullableValuePredicate<String>
    ): NewApiQueryBuilder.FinishWritingOrCompilerError =
        predicate.isEqualTo(imageId)
}
