/*
 * Declares the Retrofit contract for a user's vocabulary entries under /v1/users/vocabulary. It
 * covers listing and searching by language pair with limit/offset paging, single-entry insert,
 * update and starring, bulk upload and bulk delete through list bodies, lookup by source content
 * URL, and a size count. Insert is the only call whose result is wrapped in ResponseResources with
 * a map payload. The other calls return plain strings, lists or an Integer.
 */
package com.torvodor.reader.endpoint;

import com.torvodor.reader.lib.model.ResponseResources;
import com.torvodor.reader.model.LanguagePair;
import com.torvodor.reader.model.Vocabulary;

import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Query;

/**
 * The Vocabulary Service API interface.
 */
public interface VocabularySvcApi {

	public static final String API_VERSION = "v1";

	/**
	 * Every other path extends this one; for example, VOCABULARY_SEARCH_PATH becomes
	 * "/v1/users/vocabulary/search".
	 */
	public static final String VOCABULARY_SVC_PATH = "/" + API_VERSION + "/users/vocabulary";

	public static final String VOCABULARY_LANG_PAIRS_PATH = VOCABULARY_SVC_PATH + "/languagePairs";

	public static final String VOCABULARY_SEARCH_PATH = VOCABULARY_SVC_PATH + "/search";

	public static final String VOCABULARY_FIND_BY_URL_PATH = VOCABULARY_SVC_PATH + "/findBySourceContentUrl";

	public static final String VOCABULARY_UPLOAD_PATH = VOCABULARY_SVC_PATH + "/upload";

	public static final String VOCABULARY_STARRED_PATH = VOCABULARY_SVC_PATH + "/starred";

	public static final String VOCABULARY_DELETE_PATH = VOCABULARY_SVC_PATH + "/delete";

	public static final String VOCABULARY_SIZE_PATH = VOCABULARY_SVC_PATH + "/size";

	/**
	 * These three codes are plain strings that no method here refers to, so matching them against
	 * a response is left to callers.
	 */
	public static final String RESPONSE_CODE_DUPLICATED_WORD = "duplicatedWord";

	public static final String RESPONSE_CODE_ALMOST_FULL_SIZE = "almostFullSize";

	public static final String RESPONSE_CODE_EXCEED_MAX_SIZE = "exceedMaxSize";

	@GET(VOCABULARY_LANG_PAIRS_PATH)
	public abstract Call<List<LanguagePair>> getLanguagePairs(
			@Query("userId") Long userId,
			@Query("deviceId") String deviceId);

	/**
	 * GET, POST and PUT share this base path, and the HTTP verb alone tells listing, insert and
	 * update apart.
	 */
	@GET(VOCABULARY_SVC_PATH)
	public abstract Call<List<Vocabulary>> getVocabularyEntryList(
			@Query("userId") Long userId,
			@Query("deviceId") String deviceId,
			@Query("sourceLanguage") String sourceLanguage,
			@Query("targetLanguage") String targetLanguage,
			@Query("limit") int limit,
			@Query("offset") int offset);

	/**
	 * Adds a free-text query and a searchOption string on top of the language-pair filter and
	 * paging used by the plain listing.
	 */
	@GET(VOCABULARY_SEARCH_PATH)
	public abstract Call<List<Vocabulary>> search(
			@Query("userId") Long userId,
			@Query("deviceId") String deviceId,
			@Query("sourceLanguage") String sourceLanguage,
			@Query("targetLanguage") String targetLanguage,
			@Query("query") String query,
			@Query("searchOption") String searchOption,
			@Query("limit") int limit,
			@Query("offset") int offset);

	@PUT(VOCABULARY_SVC_PATH)
	public abstract Call<String> updateVocabularyEntry(
			@Query("userId") Long userId,
			@Query("deviceId") String deviceId,
			@Body Vocabulary vocabulary);

	/**
	 * The starred flag is sent as a query boolean, for example starred=false, so this call has no
	 * body.
	 */
	@PUT(VOCABULARY_STARRED_PATH)
	public abstract Call<String> updateVocabularyEntryStarred(
			@Query("userId") Long userId,
			@Query("deviceId") String deviceId,
			@Query("entryId") Long entryId,
			@Query("starred") boolean starred);

	/**
	 * Unlike the update above, the reply is parsed into ResponseResources holding a
	 * String-to-Object map rather than a bare string.
	 */
	@POST(VOCABULARY_SVC_PATH)
	public abstract Call<ResponseResources<Map<String, Object>>> insertVocabularyEntry(
			@Query("userId") Long userId,
			@Query("deviceId") String deviceId,
			@Body Vocabulary vocabulary);

	/**
	 * This is the only call that also sends a username next to the user id.
	 */
	@POST(VOCABULARY_UPLOAD_PATH)
	public abstract Call<String> uploadVocabularyEntries(
			@Query("userId") Long userId,
			@Query("username") String username,
			@Query("deviceId") String deviceId,
			@Body List<Vocabulary> vocabularyList);

	/**
	 * Bulk deletion is a POST to its own /delete path with the entry ids as the body, not an HTTP
	 * DELETE.
	 */
	@POST(VOCABULARY_DELETE_PATH)
	public abstract Call<String> deleteVocabularyEntries(
			@Query("userId") Long userId,
			@Query("deviceId") String deviceId,
			@Body List<Long> entryIds);

	@GET(VOCABULARY_FIND_BY_URL_PATH)
	public abstract Call<List<Vocabulary>> findBySourceContentUrl(
			@Query("userId") Long userId,
			@Query("deviceId") String deviceId,
			@Query("url") String url);

	/**
	 * This call takes only the user id, with no device id, and the reply is parsed as an Integer.
	 */
	@GET(VOCABULARY_SIZE_PATH)
	public abstract Call<Integer> getVocabularySize(
			@Query("userId") Long userId);

}
