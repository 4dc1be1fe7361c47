/*
 * Writes one CSV record: the service version, the validator's instance id, the application's
 * major, minor and patch numbers, and its full version text. The order of the writes sets the
 * column order of the record.
 */
package si.quasara.android.pos.service.actions;

import com.csvreader.CsvWriter;

import java.io.IOException;

import si.quasara.android.pos.service.AndroidRequestValidator;
import si.quasara.android.pos.service.AndroidService;
import si.quasara.common.Version;

public class WriteVersionAction extends AndroidServiceAction {

	private Version applicationVersion;
	private CsvWriter csv;

	public WriteVersionAction(CsvWriter csv, Version applicationVersion)
			throws IOException {
		this.csv = csv;
		this.applicationVersion = applicationVersion;
	}

	@Override
	public void execute() throws IOException {
		csv.write(String.valueOf(AndroidService.VERSION));
		csv.write(AndroidRequestValidator.getInstance().getInstanceId());
		csv.write(String.valueOf(applicationVersion.getMajor()));
		csv.write(String.valueOf(applicationVersion.getMinor()));
		csv.write(String.valueOf(applicationVersion.getPatch()));

		String fullVersion = applicationVersion.getFullVersion();
		// Keeps the text before the first '-', so "1.2.3-x" gives "1.2.3". A version without '-'
		// is written whole.
		csv.write(fullVersion.indexOf('-') < 0 ? fullVersion : fullVersion
				.substring(0, fullVersion.indexOf('-')));

		// Closes the record, so the next write starts a new row instead of extending this one.
		csv.endRecord();
	}
}
