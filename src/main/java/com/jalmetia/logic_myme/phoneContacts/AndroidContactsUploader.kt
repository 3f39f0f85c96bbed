/*
 * Copies the device address book into the faces address book store and keeps it updated when the
 * phone contacts change. init stores the application and resolver, registers a content observer,
 * and starts an Rx pipeline. The observer clears the uploaded flag and emits on
 * phoneContactsChangedRx. The pipeline runs when a connection, a ready database and that change
 * signal line up. It reads and filters contacts on a single-thread scheduler and drops batches
 * whose charger state is not acceptable. It then writes every contact as a new or updated entry in
 * one session on the io scheduler, and image uploads follow the commit. init must run before any
 * other member, because the lateinit fields are read throughout.
 */
package com.jalmetia.logic_myme.phoneContacts

import android.Manifest
import android.app.Application
import android.content.ContentResolver
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.provider.ContactsContract
import android.provider.MediaStore

import androidx.core.content.ContextCompat

import com.interfaces.generic.Optional
import com.syroza.getLogger
import com.jalmetia.db.JalmetiaDatabase
import com.jalmetia.db.Session
import com.jalmetia.logic_common.Handshake.HandshakeLogic
import com.jalmetia.logic_common.SystemLogic
import com.jalmetia.logic_myme.ImageCacheLogic
import com.jalmetia.logic_myme.MyMeSystemLogic
import com.jalmetia.logic_myme.db.db
import com.jalmetia.logic_myme.helper.disposedBy
import com.jalmetia.logic_myme.image.loader.ImageLoaderLogic
import com.jalmetia.logic_myme.image.uploader.ImageUploader
import com.jalmetia.logic_myme.repository.models.extensions.faces.NewInstances
import com.jalmetia.logic_myme.repository.models.faces.MyMeContactWrapper
import com.jalmetia.logic_myme.repository.models.faces.wrap
import com.jalmetia.logic_myme.repository.repo
import com.jalmetia.syncDocs.addMetaData
import com.jalmetia.syncDocs.addMetaDataIfNotEmpty
import com.jalmetia.syncDocs.MyMeMetaDataLabel
import com.jalmetia.syncDocs.faces.OriginEnum

import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.Observables
import io.reactivex.schedulers.Schedulers

import kotlin.Pair

object AndroidContactsUploader
{
    // Reading this or contentResolver before init throws UninitializedPropertyAccessException.
    private lateinit var application: Application
    private lateinit var contentResolver: ContentResolver
    // The upload subscription is added here and this object never disposes it, so it lives as long
    // as the process.
    private val neverDisposeBag = CompositeDisposable()

    fun init(application: Application, contentResolver: ContentResolver) {
        this.application = application
        this.contentResolver = contentResolver

        // The observer is registered before the pipeline subscribes, so address book edits made
        // from this point on are not missed.
        initOnPhoneBookContentChangeListener()
        uploadPhoneContacts()
    }

    private fun initOnPhoneBookContentChangeListener()
    {
        // Without READ_CONTACTS no observer is registered, so later address book edits will not
        // trigger a re-upload; the pipeline is still subscribed.
        if (ContextCompat.checkSelfPermission(application, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)
            return//check permission

        val contentObserver = PhoneContactsContentObserver {
            // The flag is reset before emitting so the filter in getCanStartUploadContactsRx lets
            // the following combined emission through.
            PhoneContactsHelper.androidPhoneContactsUploaded = false
            PhoneContactsHelper.phoneContactsChangedRx.onNext(Unit)
        }
        // Passing true for notifyForDescendants makes changes under individual contact URIs below
        // CONTENT_URI fire the observer too.
        contentResolver.registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, contentObserver)
    }

    private fun uploadPhoneContacts() {
        // Each emission carries the charger state, which is paired with a fresh contact read. An
        // empty read stops before the source-id map is rebuilt.
        getCanStartUploadContactsRx().observeOn(Schedulers.single())
                .doOnNext{ getLogger().verbose("uploadPhoneContacts: Starting process") }
                .map { Pair(getPhoneContacts(), it.value) }
                .filter { it.first.isNotEmpty() }
                .doOnNext { PhoneContactsHelper.initSourceIdToMyMeContactMap() }
                .filter { checkIfChargerStateIsOkAndNotify(it) }
                .map { it.first }
                .observeOn(Schedulers.io())
                .doOnNext(::uploadAsMyMeContact)
                .subscribe()
                .disposedBy(neverDisposeBag)
    }

    private fun getCanStartUploadContactsRx(): Observable<Optional<Boolean>> {
        val isConnected = HandshakeLogic.isConnectedRx()
        val isDatabaseReadyRx = db.faces.isReadyRx.toObservable<Boolean>()
                                    .startWith(false)
                                    .concatWith(Observable.just(true))
        val chargerState = SystemLogic.getInstance().chargerStateRx

        // The inner combine yields a Triple and distinctUntilChanged drops repeated triples. The
        // outer combine emits nothing until phoneContactsChangedRx has emitted at least once, and
        // only the charger state is passed on.
        return Observables.combineLatest(Observables.combineLatest(isConnected, isDatabaseReadyRx, chargerState).distinctUntilChanged(),
                        PhoneContactsHelper.phoneContactsChangedRx)
                        .filter {
                            it.first.first && it.first.second && !PhoneContactsHelper.androidPhoneContactsUploaded //sync and upload MyMe contacts only when all 3 requirements are true:
                            //1. there is a connection
                            //2. the database is ready
                            //3. we didn't already upload phone contacts
                        }
                        .map { it.first.third }
    }

    internal fun getPhoneContacts(): List<Pair<PhoneContactBaseData, Bitmap?> >
    {
        // A photo that fails to load gives a null bitmap instead of failing the whole list.
        return PhoneContactsHelper.getAllModifiedPhoneContacts().asSequence()
                .filter { !isContactInDeletedGroup(it) && !isVoiceMail(it.name) }
                .map {
                    val imageBitmap = when(it.imageUri){
                        null -> null
                        else -> try { MediaStore.Images.Media.getBitmap(contentResolver, it.imageUri) } catch (e: Exception) { null }
                    }
                    Pair(it, imageBitmap)
                }
                .toList()
    }

    private fun isVoiceMail(s: String?): Boolean {
        // The match is a case-insensitive substring check, and a null name counts as not voice
        // mail.
        return s?.toLowerCase()?.contains("voice mail") ?: false
    }

    private fun isContactInDeletedGroup(data: PhoneContactBaseData): Boolean {
        // A contact is treated as deleted if any of its source ids is a key in the "Deleted
        // Contacts" group; a missing group or null id map gives false.
        db.faces.groups["Deleted Contacts"]?.let { group ->
            group.contactIds?.let { set ->
                return set.keys.toSet().intersect(data.contactSourceIds).isNotEmpty()
            }
        }
        return false
    }

    internal fun checkIfChargerStateIsOkAndNotify(pair: Pair<List<Pair<PhoneContactBaseData, Bitmap?>>, Boolean?>): Boolean {
        // With 3 contacts and a null charger state the batch passes. With 5 contacts and a null or
        // false state, chargerIsNeededRx emits true and the batch is dropped until a later
        // emission.
        val chargerStateOk = isChargerStateOk(pair.first, pair.second)
        MyMeSystemLogic.chargerIsNeededRx.onNext(!chargerStateOk)
        return pair.first.isNotEmpty() && chargerStateOk
    }

    private fun isChargerStateOk(list: List<Pair<PhoneContactBaseData, Bitmap?>>, b: Boolean?): Boolean {
        // Batches below 5 contacts pass whatever the charger state; from 5 upward the state must
        // be true.
        return list.size < 5 || (list.size >= 5 && (b ?: false))
    }

    internal fun uploadAsMyMeContact(list: List<Pair<PhoneContactBaseData, Bitmap?>>) {
        // Every insert and update in the batch goes into this one session, which is committed once
        // after the loop.
        val session = JalmetiaDatabase.session()

        list.forEach {
            // A contact is updated if any of its source ids already maps to an entry; otherwise a
            // new entry is created.
            val sourceId = PhoneContactsHelper.getSourceIdIfContactExist(it.first.contactSourceIds)
            if (sourceId != null) {
                updateMyMeContact(it.first, session)
            } else {
                createMyMeContact(it.first, session)
            }

            with(it.first) {
                // saveBitmap is called with the bitmap even when it is null, while only a non-null
                // bitmap is queued in waitingUploadImages.
                imageId?.let { imageId ->
                    ImageLoaderLogic.saveBitmap(imageId, it.second)
                    it.second?.let { bitmap ->
                        ImageCacheLogic.waitingUploadImages.saveImage(imageId, bitmap)
                    }
                }
            }
        }

        // The source-id map, the phone contacts group and the image upload are only touched inside
        // the commit callback. updateLastModified is passed as the upload's completion.
        session.commit {

            getLogger().verbose("MyMeContacts uploaded successfully")

            PhoneContactsHelper.updateSourceIdToContactIdMap(list.map { it.first })
            repo.groups.addContactIdToPhoneContactsGroup(list.map { it.first.contactSourceIdString }.toSet())

            ImageUploader.uploadImages(list, completion = {PhoneContactsHelper.updateLastModified(application)})
        }
    }

    private fun updateMyMeContact(data: PhoneContactBaseData, session: Session) {
        PhoneContactsHelper.getContactFromSourceId(data.contactSourceIds)?.let {
            session.update(db.faces.addressBook, it.contactSourceIdString) {
                // Newlines in the name become spaces, matching createMyMeContact.
                it.addMetaData(MyMeMetaDataLabel.NAME, data.name?.replace("\n", " "))
                it.addMetaData(MyMeMetaDataLabel.ANDROID_CONTACT, getUpdatedSetOfIds(it.wrap(), data))

                // An existing profile image is kept; imageId is written only when the stored value
                // is null or empty and the phone contact has a non-blank imageUri.
                val img: CharSequence? = it.metadata[MyMeMetaDataLabel.PROFILE_IMAGE.dbValue]
                if((img == null || img.isEmpty()) && !data.imageUri?.toString().isNullOrBlank()){
                    it.addMetaData(MyMeMetaDataLabel.PROFILE_IMAGE, data.imageId)
                }
            }
        }
    }

    private fun createMyMeContact(data: PhoneContactBaseData, session: Session)
    {
        val contact = NewInstances.myMeContact(data.contactSourceIdString, origin = OriginEnum.phone_contacts)
        // Contacts with a null or empty name are neither inserted nor added to contactBySourceId.
        if(!data.name.isNullOrEmpty())
        {
            contact.addMetaData(MyMeMetaDataLabel.NAME, data.name?.replace("\n", " "), OriginEnum.phone_contacts)
            contact.addMetaDataIfNotEmpty(MyMeMetaDataLabel.ANDROID_CONTACT, data.contactSourceIdString, OriginEnum.phone_contacts)
            contact.addMetaDataIfNotEmpty(MyMeMetaDataLabel.PHONES, data.phoneNumber, OriginEnum.phone_contacts)
            contact.addMetaDataIfNotEmpty(MyMeMetaDataLabel.EMAILS, data.email, OriginEnum.phone_contacts)
            contact.addMetaDataIfNotEmpty(MyMeMetaDataLabel.COMPANY_NAME, data.companyName, OriginEnum.phone_contacts)
            contact.addMetaDataIfNotEmpty(MyMeMetaDataLabel.PROFILE_IMAGE, data.imageId)

            // The cache is updated right away, before the session commits.
            PhoneContactsHelper.contactBySourceId?.set(data.contactSourceIdString, contact.wrap())
            session.insert(db.faces.addressBook, data.contactSourceIdString, contact)
        }
    }

    fun getUpdatedSetOfIds(myMeContactWrap: MyMeContactWrapper, contact: PhoneContactBaseData): String
    {
        // The phone contact's source ids are added to the ids already stored in the entry's
        // androidContact field, and the result is converted back to a string.
        return PhoneContactsHelper.sourceIdsToString(PhoneContactsHelper.sourceIdsFromString(myMeContactWrap.androidContact) + contact.contactSourceIds)
    }
}
