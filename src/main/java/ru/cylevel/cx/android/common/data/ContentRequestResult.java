/*
 * Request result whose payload is read into a content object the caller supplies, using a nested
 * reader level taken after the base fields.
 */
package ru.cylevel.cx.android.common.data;

import java.io.IOException;

import ru.cylevel.cx.crossplatform.data.binary.BinaryDeserializable;
import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.communication.RequestResult;

public class ContentRequestResult<TContent extends BinaryDeserializable> extends RequestResult implements BinaryDeserializable {

	public ContentRequestResult(TContent content_) {
		super();
		_content=content_;
	}
	
	/**
	 * content_ must be non-null if the data holds a nested level, because read calls _content.read
	 * on it.
	 */
	public ContentRequestResult(TContent content_,DataReaderLevel level_)
		throws IOException {
		_content=content_;
		read(level_);
	}

	protected TContent _content;
	
	@Override
	public boolean read(DataReaderLevel level_) throws IOException {
		if(super.read(level_)) {
			DataReaderLevel contentLevel=level_.getReader().get();
			if(contentLevel!=null) {
				_content.read(contentLevel);
				contentLevel.release();
			} else {
				_content=null;
			}
			return true;
		} else {
			_content=null;
		}
		return false;
	}

	
	public TContent getContent() {
		return _content;
	}
}
