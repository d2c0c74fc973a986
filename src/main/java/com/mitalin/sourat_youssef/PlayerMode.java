package com.mitalin.sourat_youssef;

/**
 * How remote audio is played: streamed, or downloaded first.
 */
enum PlayerMode
{
	STREAM,
	DOWNLOAD
}
