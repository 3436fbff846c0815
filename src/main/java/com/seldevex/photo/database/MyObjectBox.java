/*
 * Defines the store schema for four entities (Photo, Video, VideoUpload and Upload) and returns a
 * BoxStoreBuilder that carries both the schema bytes and the Java-side entity info for each.
 * builder() is the entry point: it calls getModel() and then registers each EntityInfo singleton.
 * Every entity, property and index gets a small local id paired with a long uid. The entity info
 * classes and cursors repeat the same local ids, so a change on one side needs the same change on
 * the other.
 */
package com.seldevex.photo.database;

import io.objectbox.BoxStoreBuilder;
import io.objectbox.ModelBuilder;
import io.objectbox.model.EntityFlags;
import io.objectbox.model.PropertyFlags;
import io.objectbox.model.PropertyType;

public class MyObjectBox {
   public static BoxStoreBuilder builder() {
      // Each call builds a fresh model byte array. The builder comes back unopened, so the caller
      // still picks its options and calls build().
      BoxStoreBuilder builder = new BoxStoreBuilder(getModel());
      // Each registered EntityInfo reports the entity id that ties it to its model entry; for
      // example, Photo_ reports 1, matching the id given to entity("Photo") below.
      builder.entity(Photo_.__INSTANCE);
      builder.entity(Video_.__INSTANCE);
      builder.entity(VideoUpload_.__INSTANCE);
      builder.entity(Upload_.__INSTANCE);
      return builder;
   }

   private static byte[] getModel() {
      ModelBuilder modelBuilder = new ModelBuilder();
      // The last-used ids are 4 for entities (VideoUpload has id 4 with the same uid) and 3 for
      // indexes (the Video uploadId index). New entities or indexes take ids above these.
      modelBuilder.lastEntityId(4, 1154583028587105642L);
      modelBuilder.lastIndexId(3, 2129518890882478910L);
      // Zero means there are no standalone relations. The links between entities are to-one
      // properties on Photo and Video, and the to-many sides are read back through them.
      modelBuilder.lastRelationId(0, 0L);
      ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("Photo");
      // Local property ids need not follow declaration order: imageUrl is 1 and id is 2.
      // lastPropertyId is 9, although the highest id in use below is 8.
      entityBuilder.id(1, 5522379884570958546L).lastPropertyId(9, 2200850793202156918L);
      // With this flag the store creates a Photo through its no-argument constructor and then
      // fills in the fields.
      entityBuilder.flags(EntityFlags.USE_NO_ARG_CONSTRUCTOR);
      entityBuilder.property("id", PropertyType.Long).id(2, 2083046071997409668L).flags(PropertyFlags.ID);
      entityBuilder.property("taskId", PropertyType.String).id(3, 8813010618620267537L);
      entityBuilder.property("placeId", PropertyType.String).id(7, 5880588461042905959L);
      entityBuilder.property("imageUrl", PropertyType.String).id(1, 5805998617105929282L);
      // NON_PRIMITIVE_TYPE marks the value as a boxed Boolean, so a Photo can hold null here
      // instead of false.
      entityBuilder.property("isSubmitted", PropertyType.Bool).id(5, 5495982775155561722L).flags(PropertyFlags.NON_PRIMITIVE_TYPE);
      // The relation property stores the id of the target Upload, and "upload" names the ToOne on
      // Photo. VIRTUAL means Photo has no uploadId field of its own. The partial index skips rows
      // whose value is 0, which are photos without a target.
      entityBuilder.property("uploadId", "Upload", "upload", PropertyType.Relation).id(8, 801993384106550907L).flags(PropertyFlags.NOT_NULL | PropertyFlags.VIRTUAL | PropertyFlags.INDEXED | PropertyFlags.INDEX_PARTIAL_SKIP_ZERO).indexId(2, 428505662292446122L);
      entityBuilder.entityDone();
      entityBuilder = modelBuilder.entity("Video");
      entityBuilder.id(3, 9213521937740674890L).lastPropertyId(5, 1804254129716903216L);
      entityBuilder.flags(EntityFlags.USE_NO_ARG_CONSTRUCTOR);
      entityBuilder.property("id", PropertyType.Long).id(1, 8195967777244205852L).flags(PropertyFlags.ID);
      entityBuilder.property("taskId", PropertyType.String).id(2, 5625131773258184725L);
      entityBuilder.property("videoUrl", PropertyType.String).id(3, 7862957797191381396L);
      entityBuilder.property("isSubmitted", PropertyType.Bool).id(4, 3113841361364856536L).flags(PropertyFlags.NON_PRIMITIVE_TYPE);
      // Same shape as the Photo relation, but pointing at VideoUpload. Its uid is also the
      // lastPropertyId uid of Video, and its index id 3 is the lastIndexId recorded above.
      entityBuilder.property("uploadId", "VideoUpload", "upload", PropertyType.Relation).id(5, 1804254129716903216L).flags(PropertyFlags.NOT_NULL | PropertyFlags.VIRTUAL | PropertyFlags.INDEXED | PropertyFlags.INDEX_PARTIAL_SKIP_ZERO).indexId(3, 2129518890882478910L);
      entityBuilder.entityDone();
      entityBuilder = modelBuilder.entity("VideoUpload");
      entityBuilder.id(4, 1154583028587105642L).lastPropertyId(4, 651002583133322992L);
      entityBuilder.flags(EntityFlags.USE_NO_ARG_CONSTRUCTOR);
      entityBuilder.property("id", PropertyType.Long).id(1, 6419341086373179679L).flags(PropertyFlags.ID);
      entityBuilder.property("taskId", PropertyType.String).id(2, 2505573040883068047L);
      entityBuilder.property("videoId", PropertyType.String).id(3, 2042554749321575846L);
      // status holds the int form of a Status enum; for example, SUCCEEDED is 2.
      entityBuilder.property("status", PropertyType.Int).id(4, 651002583133322992L).flags(PropertyFlags.NON_PRIMITIVE_TYPE);
      entityBuilder.entityDone();
      entityBuilder = modelBuilder.entity("Upload");
      entityBuilder.id(2, 1219280642565640816L).lastPropertyId(7, 2330137911268709187L);
      entityBuilder.flags(EntityFlags.USE_NO_ARG_CONSTRUCTOR);
      entityBuilder.property("id", PropertyType.Long).id(1, 1020241876977489907L).flags(PropertyFlags.ID);
      entityBuilder.property("taskId", PropertyType.String).id(4, 254651227900921291L);
      entityBuilder.property("placeId", PropertyType.String).id(5, 8162086463007601379L);
      entityBuilder.property("photoId", PropertyType.String).id(6, 5719794439245110660L);
      entityBuilder.property("status", PropertyType.Int).id(2, 8935711727630271537L).flags(PropertyFlags.NON_PRIMITIVE_TYPE);
      entityBuilder.entityDone();
      // build() serialises the whole schema into the byte array that BoxStoreBuilder reads.
      return modelBuilder.build();
   }
}
