/*
 * Defines the game messages exchanged with the server and converts them to and from
 * comma-separated text. The command id always comes first and decides which fields follow.
 * fromString reads the fields for that id with a StringTokenizer. toString writes the same order,
 * ending every field with a comma. Only the fields the id uses are set; the others keep their
 * defaults.
 */
package com.syvavex.mahjong.game.model;

import com.sebbia.utils.Log;

import java.util.StringTokenizer;

/**
 * Each constructor sets the id its fields belong to, except Command(int) and Command(int, int),
 * which take any id.
 */
public class Command {

	public static final int READY = 0;
	public static final int SET_LAYOUT = 1;
	public static final int TRY_MOVE = 2;
	public static final int ACK_MOVE = 3;
	public static final int SET_TITLE = 5;
	public static final int SET_SCORE = 7;
	public static final int RESHUFFLE = 8;
	public static final int SET_RESHUFFLE = 9;

	private static final String SEPARATOR = ",";
	private static final String POINT_SEPARATOR = "|";

	private Model _model;
	private int _id;

	/**
	 * Holds the score for ACK_MOVE and the remaining reshuffle count for SET_RESHUFFLE.
	 */
	private int _data;
	private Point3D _tile1;
	private Point3D _tile2;

	/**
	 * Parallel arrays: _newPoints[i] is where _newTiles[i] goes. Both are null when an ACK_MOVE
	 * brings no tiles.
	 */
	private Tile[] _newTiles;
	private Point3D[] _newPoints;

	private String _layoutName;

	public Command() {
	}

	public Command(int id) {
		_id = id;
	}

	public Command(String layoutName) {
		_id = SET_TITLE;
		_layoutName = layoutName;
	}

	public Command(Model model) {
		_id = SET_LAYOUT;
		_model = model;
	}

	public Command(int id, int data) {
		_id = id;
		_data = data;
	}

	public Command(Point3D tile1, Point3D tile2) {
		_id = TRY_MOVE;
		_tile1 = tile1;
		_tile2 = tile2;
	}

	public Point3D getFirstMove() {
		return _tile1;
	}

	public int getID() {
		return _id;
	}

	public String getLayoutName() {
		return _layoutName;
	}

	public Model getModel() {
		return _model;
	}

	public Point3D getSecondMove() {
		return _tile2;
	}

	public int getData() {
		return _data;
	}

	public Tile[] getNewTiles() {
		return _newTiles;
	}

	public Point3D[] getNewPoints() {
		return _newPoints;
	}

	/**
	 * A missing token throws NoSuchElementException and a non-numeric one throws
	 * NumberFormatException. Ids with no case here, such as 4 or 6, return a command with only the
	 * id set.
	 */
	public static Command fromString(String string) {
		Log.d("Attempting to create command from string: " + string);
		Command command = new Command();
		StringTokenizer tok = new StringTokenizer(string, SEPARATOR);
		command._id = Integer.parseInt(tok.nextToken());

		switch (command._id) {
		case READY:
			break;

		case SET_LAYOUT:
			// The whole model must fit in one token, so its text form cannot contain a comma.
			command._model = Model.fromString(tok.nextToken());
			break;

		case TRY_MOVE:
			command._tile1 = Point3D.fromString(tok.nextToken());
			command._tile2 = Point3D.fromString(tok.nextToken());
			break;

		case ACK_MOVE:
			command._data = Integer.parseInt(tok.nextToken());
			// The count says how many point/tile pairs follow. For example, "3,120,1,p,t," gives
			// score 120 and one tile t at point p. A count of zero leaves both arrays null.
			int numberOfNewTiles = Integer.parseInt(tok.nextToken());
			if (numberOfNewTiles > 0) {
				command._newTiles = new Tile[numberOfNewTiles];
				command._newPoints = new Point3D[numberOfNewTiles];
				for (int i = 0; i < numberOfNewTiles; i++) {
					command._newPoints[i] = Point3D.fromString(tok.nextToken());
					command._newTiles[i] = Tile.fromString(tok.nextToken());
				}
			} else {
				command._newTiles = null;
				command._newPoints = null;
			}
			break;
		case SET_TITLE:
			command._layoutName = tok.nextToken();
			break;
		case RESHUFFLE:
			break;
		case SET_RESHUFFLE:
			command._data = Integer.parseInt(tok.nextToken());
			break;
		}

		return command;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();

		sb.append(_id);
		sb.append(SEPARATOR);

		// Trailing commas are harmless because StringTokenizer skips empty tokens when the text is
		// parsed back.
		switch (_id) {
		case READY:
			break;

		case SET_LAYOUT:
			sb.append(_model);
			sb.append(SEPARATOR);
			break;

		case TRY_MOVE:
			// X and Y are written doubled while Z is written as is, each followed by "|". For
			// example, tile (3,4,1) becomes "6|8|1|,".
			sb.append(_tile1.getX() * 2);
			sb.append(POINT_SEPARATOR);
			sb.append(_tile1.getY() * 2);
			sb.append(POINT_SEPARATOR);
			sb.append(_tile1.getZ());
			sb.append(POINT_SEPARATOR);
			sb.append(SEPARATOR);
			sb.append(_tile2.getX() * 2);
			sb.append(POINT_SEPARATOR);
			sb.append(_tile2.getY() * 2);
			sb.append(POINT_SEPARATOR);
			sb.append(_tile2.getZ());
			sb.append(POINT_SEPARATOR);
			sb.append(SEPARATOR);
			break;

		case ACK_MOVE:
			sb.append(_data);
			sb.append(SEPARATOR);
			sb.append((_newTiles == null) ? 0 : _newTiles.length);
			sb.append(SEPARATOR);
			if (_newTiles != null && _newTiles.length > 0) {
				for (int i = 0; i < _newTiles.length; i++) {
					// Assumes _newPoints is at least as long as _newTiles.
					sb.append(_newPoints[i]);
					sb.append(SEPARATOR);
					sb.append(_newTiles[i]);
					sb.append(SEPARATOR);
				}
			}
			break;

		case SET_TITLE:
			sb.append(_layoutName);
			sb.append(SEPARATOR);
			break;
		case RESHUFFLE:
			break;
		case SET_RESHUFFLE:
			sb.append(_data);
			sb.append(SEPARATOR);
			break;
		}

		return sb.toString();
	}
}
