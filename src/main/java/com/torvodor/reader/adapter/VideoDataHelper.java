/*
 * Static helpers that read values out of a Video's loosely typed content, thumbnail and subtitle
 * maps, format its duration and publish date, and build its help text. The main routine parses an
 * SRT subtitle stream line by line into TimedText cues and pushes them to a TranscriptView as
 * originals or as translations. When no free time is granted, it cuts the transcript off after the
 * first minute and adds a footer. Subtitle files are chosen by language and kind and addressed as
 * a directory plus a filename.
 */
package com.torvodor.reader.adapter;

import android.content.Context;
import android.util.Log;

import com.torvodor.reader.R;
import com.torvodor.reader.lib.util.DateUtil;
import com.torvodor.reader.model.TimedText;
import com.torvodor.reader.model.Video;
import com.torvodor.reader.view.TranscriptView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VideoDataHelper {
	private static final String TAG = VideoDataHelper.class.getSimpleName();

	public static final int TRANSCRIPT_ORIGINAL = 1;
	public static final int TRANSCRIPT_ASYNC_TRANSLATED = 2;
	public static final int TRANSCRIPT_SYNC_TRANSLATED = 3;

	public static final String TRACK_KIND_STANDARD = "standard";
	public static final String TRACK_KIND_PREMIUM = "premium";
	public static final String TRACK_KIND_SYNC_TRANSLATED = "syncTranslated";

	public static final Pattern SRT_SEQ_PATTERN = Pattern.compile("[0-9]+");
	public static final Pattern SRT_TIME_PATTERN = Pattern.compile("^([0-9]{2}:[0-9]{2}:[0-9]{2}),([0-9]+) --> ([0-9]{2}:[0-9]{2}:[0-9]{2}),([0-9]+)$");

	/**
	 * Follows content, then resource, then default, then url; returns null only when content or
	 * its resource key is absent.
	 */
	public final static String getContentResourceUrl(Video video) {
		Map<String, Object> content = video.getContent();
		if (content != null && content.containsKey("resource")) {
			Map<String, Object> resource = (Map<String, Object>) content.get("resource");
			return (String) ((Map<String, Object>) resource.get("default")).get("url");
		}
		return null;
	}

	public final static String getYouTubeVideoId(Video video) {
		Map<String, Object> content = video.getContent();
		if (content != null && content.containsKey("resource")) {
			Map<String, Object> resource = (Map<String, Object>) content.get("resource");
			return (String) ((Map<String, Object>) resource.get("default")).get("youtubeVideoId");
		}
		return null;
	}

	/**
	 * Prefers the medium entry and falls back to default; an entry may be a map holding url or the
	 * url string itself. If medium exists but is neither, the result is null and default is not
	 * tried.
	 */
	public final static String getSmallThumbnailUrl(Video video) {
		Map<String, Object> thumbnail = video.getThumbnail();
		String thumbnailUrl = null;
		if (thumbnail != null && thumbnail.containsKey("medium")) {
			Object thumbnailInfo = thumbnail.get("medium");
			if (thumbnailInfo instanceof Map) {
				thumbnailUrl = (String) ((Map<String, Object>) thumbnailInfo).get("url");
			} else if (thumbnailInfo instanceof String) {
				thumbnailUrl = (String) thumbnailInfo;
			}
		} else if (thumbnail != null && thumbnail.containsKey("default")) {
			Object thumbnailInfo = thumbnail.get("default");
			if (thumbnailInfo instanceof Map) {
				thumbnailUrl = (String) ((Map<String, Object>) thumbnailInfo).get("url");
			} else if (thumbnailInfo instanceof String) {
				thumbnailUrl = (String) thumbnailInfo;
			}
		}
		return thumbnailUrl;
	}

	/**
	 * Same lookup as getSmallThumbnailUrl but prefers the high entry before default.
	 */
	public final static String getLargeThumbnailUrl(Video video) {
		Map<String, Object> thumbnail = video.getThumbnail();
		String thumbnailUrl = null;
		if (thumbnail != null && thumbnail.containsKey("high")) {
			Object thumbnailInfo = thumbnail.get("high");
			if (thumbnailInfo instanceof Map) {
				thumbnailUrl = (String) ((Map<String, Object>) thumbnailInfo).get("url");
			} else if (thumbnailInfo instanceof String) {
				thumbnailUrl = (String) thumbnailInfo;
			}
		} else if (thumbnail != null && thumbnail.containsKey("default")) {
			Object thumbnailInfo = thumbnail.get("default");
			if (thumbnailInfo instanceof Map) {
				thumbnailUrl = (String) ((Map<String, Object>) thumbnailInfo).get("url");
			} else if (thumbnailInfo instanceof String) {
				thumbnailUrl = (String) thumbnailInfo;
			}
		}
		return thumbnailUrl;
	}

	/**
	 * A zero or negative duration gives null instead of a formatted string.
	 */
	public final static String getFormattedDuration(Video video) {
		int duration = video.getDuration();
		String formattedDuration = null;
		if (duration > 0) {
			formattedDuration = DateUtil.convertSecondsToPeriodFormat(duration);
		}
		return formattedDuration;
	}

	public final static String getFormattedPublishDate(Video video) {
		return video.getPublishedAt() != null ? DateUtil.prettyDate(video.getPublishedAt()) : null;
	}

	/**
	 * Normalizes language so en_US becomes en-us, then returns s3Dir + "/" + filename for the
	 * first file in that language whose kind matches type ignoring case, such as standard or
	 * premium. Returns null when there is no subtitle map, no files for the language, or no
	 * matching kind.
	 */
	public final static String getSubtitleFilename(Video video, String language, String type) {
		if (language != null) {
			language = language.toLowerCase().replaceAll("_", "-");
		}
		Log.d(TAG, "*** getSubtitleFilename: language = " + language);

		Map<String, Object> subtitle = video.getSubtitle();

		if (subtitle == null) {
			return null;
		}

		String s3Dir = (String) subtitle.get("s3Dir");
		Map<String, List<Map<String, Object>>> subtitleFiles = (Map<String, List<Map<String, Object>>>) subtitle.get("files");
		List<Map<String, Object>> subtitleFileByLanguage = subtitleFiles.get(language);

		if (subtitleFileByLanguage != null) {
			for (Map<String, Object> subtitleFile : subtitleFileByLanguage) {
				String filename = (String) subtitleFile.get("filename");
				String kind = (String) subtitleFile.get("kind");

				if (kind.equalsIgnoreCase(type)) {
					String subtitleFilename = s3Dir + "/" + filename;

					Log.d(TAG, "*** subtitle == " + subtitleFilename);

					return subtitleFilename;
				}
			}
		}
		return null;
	}

	public final static boolean hasSubtitle(Video video, String language, String type) {
		return getSubtitleFilename(video, language, type) != null;
	}

	/**
	 * A blank or whitespace-only link counts as absent.
	 */
	public final static boolean hasTranscriptLink(Video video) {
		return video != null && video.getTranscriptLink() != null && !video.getTranscriptLink().trim().equals("");
	}

	/**
	 * Parses SRT cues with cueLine as the field counter: 0 is the sequence line, 1 the timing line, 2
	 * and up are text lines joined by spaces. A blank line closes a cue only after the timing has
	 * parsed and at least one text line was read. A cue is emitted only when a blank line follows
	 * it.
	 */
	public final static void loadSubtitleStreamToTranscriptView(int lastFreeSeconds, InputStream in, TranscriptView transcriptView, int type) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));

		String line;
		int seq = 0;
		int cueLine = 0;
		int rowCount = 0;
		String timeFrom = null;
		String timeTo = null;
		StringBuilder srtLineText = new StringBuilder();

		while ((line = reader.readLine()) != null) {
			// Surrounding whitespace is removed, so a line of only spaces counts as blank.
			line = line.replaceAll("\\s+$", "").trim();

			Log.d(TAG, "*** seq = "+seq+" | startTime = "+timeFrom+" | line = "+line+" | col = "+cueLine);

			// A blank line reached without a parsed timing falls through to the else branch and,
			// when cueLine is not 0, is consumed as one more field.
			if (timeFrom != null && line.equals("") && cueLine > 2) {
				TimedText timedText = new TimedText();
				timedText.setSeq(seq);
				timedText.setStartTime(timeFrom);
				timedText.setEndTime(timeTo);
				timedText.setText(srtLineText.toString());

				boolean skip;

				int fromSeconds = DateUtil.convertMillisToSeconds(DateUtil.convertSRTPeriodFormatToMillis(timeFrom));
				int toSeconds = DateUtil.convertMillisToSeconds(DateUtil.convertSRTPeriodFormatToMillis(timeTo));

				// With free seconds granted every cue is kept. Otherwise cues starting within the
				// first 60 seconds are kept, and the first later cue sets the footer and ends
				// parsing: a cue at 00:01:05,000 is 65 seconds, so the loop breaks there.
				if (lastFreeSeconds > 0) {
					skip = false;
				} else {
					if (fromSeconds <= 60) {
						skip = false;
					} else {
						transcriptView.setFooter();
						skip = true;
					}
				}

				if (skip) {
					break;
				} else {
					Log.d(TAG, String.format("*** start = %s(%s)   end = %s(%s)", timeFrom, fromSeconds, timeTo, toSeconds));
				}

				// Any other type value drops the cue, though it is still counted in rowCount.
				if (type == TRANSCRIPT_ORIGINAL) {
					transcriptView.addTimedText(timedText);
				} else if (type == TRANSCRIPT_ASYNC_TRANSLATED || type == TRANSCRIPT_SYNC_TRANSLATED) {
					transcriptView.addTranslatedTimedText(timedText);
				}

				rowCount++;
				// Resets state for the next cue; seq keeps its last value for the closing log.
				cueLine = 0;
				timeFrom = null;
				timeTo = null;
				srtLineText = new StringBuilder();
			} else if (!(cueLine == 0 && line.equals(""))) {
				if (cueLine == 0) {
					Matcher m = SRT_SEQ_PATTERN.matcher(line);
					if (m.find()) {
						// find takes the first run of digits anywhere on the line; with no digits
						// seq keeps its previous value.
						seq = Integer.parseInt(m.group());
					}
				} else if (cueLine == 1) {
					Matcher m = SRT_TIME_PATTERN.matcher(line);
					// The pattern must match the whole line: 00:00:01,500 --> 00:00:04,000 gives
					// timeFrom 00:00:01,500 and timeTo 00:00:04,000. On no match both stay null
					// and the cue is not emitted.
					if (m.find()) {
						timeFrom = m.group(1) + "," + m.group(2);
						timeTo = m.group(3) + "," + m.group(4);
					}
				} else if (cueLine >= 2) {
					// Multi-line cue text is joined with single spaces into one line.
					if (srtLineText.length() > 0) {
						srtLineText.append(" ");
					}
					srtLineText.append(line);
				}
				cueLine++;
			}
		}
		// Closing the BufferedReader also closes the wrapped InputStreamReader and the given
		// stream.
		reader.close();
		Log.d(TAG, "*** subtitle row count = " + rowCount);
		Log.d(TAG, "*** subtitle last seq = " + seq);
	}

	/**
	 * Returns only the general help message when video is null. Otherwise it returns an h4 heading
	 * with the trimmed title, then the channel-specific or general help text, then two line
	 * breaks.
	 */
	public final static String getVideoInformationHtml(Context context, Video video) {
		String helpMsg = context.getString(R.string.text_video_player_help_message);

		if (video == null) {
			return helpMsg;
		}

		StringBuilder html = new StringBuilder();

		String title = video.getTitle();
		String description = video.getDescription();

		if (title != null) title = title.trim();
		if (description != null) description = description.trim();

		html.append("<h4>").append(title).append("</h4>");

		// Channel type 2 is a YouTube channel
		if (video.getChannelType() == 2) {
			html.append(context.getString(R.string.text_youtube_player_help_message));
		} else {
			html.append(helpMsg);
		}

		html.append("<br><br>");

		return html.toString();
	}
}
